/*
 * Shows points sent from the JavaScript side as clustered placemarks on a MapKit map view, and
 * reports taps, map loads and camera moves back as React Native events. setPoints rebuilds every
 * placemark and styles it through applyMarkerStyle and setPlacemarkIcon, which either take an
 * image from the static iconCache or start a load that finishes in applyLoadedIcon or
 * cacheIconBitmap. When a camera move finishes, onCameraPositionChanged finds the placemarks
 * inside the visible region, decides clusterMode and restyles them, so cost labels appear only at
 * zoom 13 and above, and delivery dates only in cluster mode. A tapped placemark becomes the
 * single active one through setActive and is drawn larger and above the rest until
 * resetActivePlacemark. LabelImageProvider draws the label bubbles and cluster circles, reading
 * nightMode and clusterColor at draw time, so those setters must redraw the icons they affect.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.layers.ObjectEvent;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapLoadStatistics;
import com.yandex.mapkit.map.MapLoadedListener;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.VisibleRegion;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.user_location.UserLocationLayer;
import com.yandex.mapkit.user_location.UserLocationObjectListener;
import com.yandex.mapkit.user_location.UserLocationView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own listener for every map callback it handles. The constructor registers the
 * camera, input, map-loaded and cluster listeners, onClusterAdded adds the cluster tap listener to
 * each cluster, and setShowUserPosition adds the user location listener.
 */
public class ClusteredMapView extends MapView implements ClusterListener, ClusterTapListener, UserLocationObjectListener, CameraListener, InputListener, MapLoadedListener {
    /**
     * Static, so all instances share it, and clearMap empties it for all of them. Keys are icon
     * URIs and values are ImageProviders. A key that maps to null marks a load still in flight,
     * which setPlacemarkIcon uses to avoid requesting the same icon twice.
     */
    private static final HashMap iconCache = new HashMap<>();

    // icon settings
    private String clusterColor = "#1F84DB";
    /**
     * Empty until setDisabledIcon is called. applyMarkerStyle uses it for every placemark whose
     * isDisabled flag is true.
     */
    private String disabledIcon = "";
    /**
     * Empty until setAddressIcon is called. It is drawn for the point that has neither an icon nor
     * a disabled flag.
     */
    private String addressIcon = "";
    /**
     * The last source passed to setUserIconSource. onUserIconLoaded compares against it so that a
     * late result for an older source is dropped.
     */
    private String userIconSource = "";
    private float userIconScale = 0.8F;
    /**
     * Stays null until a user icon has loaded. Until then updateUserLocationIcon draws the circle
     * from getCircle.
     */
    private Bitmap userIconBitmap = null;
    private UserLocationLayer userLocationLayer = null;
    /**
     * A colour int of 0 is fully transparent, so by default the outer ring that getCircle draws
     * cannot be seen.
     */
    private int userIconStrokeColor = 0;
    private float userIconStrokeWidth = 0;
    private String userIconFillColor = "#FB3A2F";

    /**
     * Placemarks drawn with disabledIcon. When that icon finishes loading, cacheIconBitmap calls
     * refreshDisabledPlacemarks to redraw them. setPoints and clearMap empty the list.
     */
    private final ArrayList disabledPlacemarks = new ArrayList();
    /**
     * Every cluster reported to onClusterAdded, kept so that setNightMode can redraw their count
     * icons. Entries may have gone invalid, so readers check isValid.
     */
    private final ArrayList clusterObjects = new ArrayList();


    // address placemark
    private PlacemarkMapObject addressPlacemark = null;

    // camera position
    private CameraPosition savedCameraPosition = null;

    // active placemark
    private PlacemarkMapObject activePlacemark = null;

    // placemarks for getting placemark by id
    final private HashMap placemarksById = new HashMap<>();

    /**
     * Anchor for the cost label when it has one line of text. The WithCost variants are chosen
     * when a delivery date adds a second line, and the active variants move the label by -0.1 on
     * x.
     */
    final private PointF pinAnchor = new PointF(0.0f, 1.5f);
    final private PointF pinAnchorWithCost = new PointF(0.0f, 1.0f);
    final private PointF activePinAnchor = new PointF(-0.1f, 1.5f);
    final private PointF activePinAnchorWithCost = new PointF(-0.1f, 1.0f);
    /**
     * Scale of a normal pin. activeScale (1.3) enlarges the active placemark and also serves as
     * costScale, so cost labels are always drawn at 1.3.
     */
    final private Float baseScale = 1.f;
    final private Float activeScale = 1.3f;

    /**
     * Pixel size asked of ImageLoader for every icon, converted from 32 by 40 dp. Field
     * initialisers run after super(context), so getContext is already usable here.
     */
    final private int iconWidth = DensityUtils.dpToPx(this.getContext(), 32);
    final private int iconHeight = DensityUtils.dpToPx(this.getContext(), 40);

    /**
     * Applied only to the address placemark, in applyMarkerStyle.
     */
    final private Float disabledScale = 0.5f;

    final private Float costScale = activeScale;

    /**
     * Zoom as of the last finished camera move, or as set by setInitialRegion. setPlacemarkIcon
     * and setNightMode compare it with clusterZoomThreshold to decide whether labels are shown,
     * and the timer in setPoints zooms back to it.
     */
    private Float currentZoom = 9.0f; // current zoom value
    /**
     * Region as of the last finished camera move. The next move compares against it to decide
     * whether placemarks need restyling.
     */
    private VisibleRegion visibleRegion = getMapWindow().getMap().getVisibleRegion();
    /**
     * Placemarks, other than the active one, that lay inside the region at the last finished
     * camera move. The next move first resets them to their style without sub text.
     */
    private final List visiblePlacemarks = new ArrayList<>();

    // settings
    final private Float clusterZoomThreshold = 13.f; // cost labels are drawn only at zoom levels at or above this value
    final private int clusterSizeLimit = 15; // delivery dates are shown only while at most this many placemarks are visible
    /**
     * Dark text colour. In night mode it also becomes the label background, while the text turns
     * white.
     */
    final private int textColor = Color.parseColor("#212121");

    // states
    private boolean nightMode = false;
    /**
     * True when at most clusterSizeLimit non-active placemarks are visible and they carry more
     * than one distinct delivery date. It adds the date line to labels and selects the
     * taller-label anchors.
     */
    private boolean clusterMode = false;

    // user location
    private UserLocationView userLocationView = null;

    /**
     * One listener instance shared by every placemark that setPoints adds. Each tap goes to
     * onPlacemarkTap.
     */
    final private MapObjectTapListener placemarkTapListener = (object, point) -> onPlacemarkTap(object, point);

    // map collection
    private ClusterizedPlacemarkCollection clusterCollection;

    /**
     * Fixes the map to flat 2D with tilt gestures off and a POI limit of 0. It creates the
     * clusterized collection with this view as its ClusterListener, so onClusterAdded receives
     * each cluster.
     */
    public ClusteredMapView(Context context) {
        super(context);

        getMapWindow().getMap().addCameraListener(this);
        getMapWindow().getMap().addInputListener(this);
        getMapWindow().getMap().setMapLoadedListener(this);
        getMapWindow().getMap().setPoiLimit(0);
        getMapWindow().getMap().setTiltGesturesEnabled(false);
        getMapWindow().getMap().set2DMode(true);
        this.clusterCollection = getMapWindow().getMap().getMapObjects().addClusterizedPlacemarkCollection(this);
    }

    /**
     * Redraws the address placemark with the current addressIcon and no label (rounded is false).
     * The style here keeps baseScale, not the disabledScale applied when the placemark was first
     * added.
     */
    private void refreshAddressPlacemark() {
        if (addressPlacemark != null) {
            IconStyle baseIconStyle = getBaseIconStyle();
            setPlacemarkIcon(addressIcon, addressPlacemark, baseIconStyle, false, "", true, "");
        }
    }

    /**
     * Runs once the disabled icon is in iconCache. At that point setPlacemarkIcon finds the image
     * and sets it on each disabled placemark directly.
     */
    private void refreshDisabledPlacemarks() {
        final int count = disabledPlacemarks.size();

        if (count > 0) {
            IconStyle baseIconStyle = getBaseIconStyle();

            for (int i = 0; i < count; i++) {
                PlacemarkMapObject marker = (PlacemarkMapObject) disabledPlacemarks.get(i);
                setPlacemarkIcon(disabledIcon, marker, baseIconStyle, false, "", false, "");
            }
        }
    }

    /**
     * Does nothing until onObjectAdded or onObjectUpdated has supplied the user location view. The
     * pin and the arrow get the same image, so the marker looks the same whether or not a heading
     * is known.
     */
    private void updateUserLocationIcon() {
        if (userLocationView != null) {
            IconStyle iconStyle = new IconStyle();
            iconStyle.setScale(userIconScale);

            PlacemarkMapObject pin = userLocationView.getPin();
            PlacemarkMapObject arrow = userLocationView.getArrow();

            // The drawn circle is set first. A loaded user icon, if there is one, then replaces
            // it.
            pin.setIcon(ImageProvider.fromBitmap(getCircle()), iconStyle);
            arrow.setIcon(ImageProvider.fromBitmap(getCircle()), iconStyle);

            if (userIconBitmap != null) {
                pin.setIcon(ImageProvider.fromBitmap(userIconBitmap), iconStyle);
                arrow.setIcon(ImageProvider.fromBitmap(userIconBitmap), iconStyle);
            }

            // Only the dot is shown, with the accuracy area left unfilled.
            userLocationView.getAccuracyCircle().setFillColor(Color.TRANSPARENT);
        }
    }

    /**
     * Builds a new style on each call because callers change its scale, and applyCompositeIcon
     * sets the scale again. The anchor (0.5, 1) puts the bottom centre of the image on the point.
     */
    private IconStyle getBaseIconStyle() {
        IconStyle baseIconStyle = new IconStyle();
        baseIconStyle.setVisible(true);
        baseIconStyle.setScale(baseScale);
        baseIconStyle.setAnchor(new PointF(0.5f, 1.f));
        return baseIconStyle;
    }

    /**
     * Reads the HashMap that setPoints stored as user data. It returns null for any other user
     * data, and callers then skip the placemark. With enlarged set, the label uses the large fonts
     * that setActive wants.
     */
    private MarkerData createMarkerData(PlacemarkMapObject marker, boolean enlarged) {
        Object userData = marker.getUserData();

        if (userData instanceof HashMap) {
            final HashMap objectToConvert = (HashMap) userData;
            final String cost = (String) objectToConvert.get("cost");
            final Boolean isDisabled = (Boolean) objectToConvert.get("isDisabled");

            // get icon
            final String icon;

            // Disabled markers get no icon key. Callers that need both a label and an icon image
            // therefore skip the composite pin for them.
            if (Boolean.TRUE.equals(isDisabled)) {
                icon = null;
            } else {
                icon = (String) objectToConvert.get("icon");
            }

            // A missing date reads as empty, so no label or anchor check meets a null.
            final String deliveryDate = objectToConvert.get("deliveryDate") == null ? "" : (String) objectToConvert.get("deliveryDate");

            // create label image
            final String subText = clusterMode ? deliveryDate : "";
            // The date appears only in cluster mode.
            LabelImageProvider labelImage = new LabelImageProvider(cost, true, subText, enlarged);

            // cached icon image
            ImageProvider iconImage = (ImageProvider) iconCache.get(icon);

            // zIndex, 0 by default
            final Double doubleZInd = (Double) objectToConvert.get("zIndex");
            float zInd = 0.f;

            if (doubleZInd != null) {
                zInd = doubleZInd.floatValue();
            }

            return new MarkerData(labelImage, iconImage, cost, isDisabled, icon, deliveryDate, zInd);
        }

        return null;
    }

    /**
     * Completion callback of loadIcon. Only the disabled icon triggers a redraw of placemarks; any
     * other icon is just stored. Failures are logged and leave the cache as it was.
     */
    private void cacheIconBitmap(String icon, boolean disabled, Bitmap bmp) {
        try {
            ImageProvider newIconImage = ImageProvider.fromBitmap(bmp);
            iconCache.put(icon, newIconImage);

            if (disabled) {
                refreshDisabledPlacemarks();
            }
        } catch (Exception e) {
            Log.e("MapView", "error", e);
        }
    }

    /**
     * Only placemarks carry placemarkTapListener, so the cast holds. The placemark is made active
     * before the event is sent, and the return of true marks the tap as handled.
     */
    private boolean onPlacemarkTap(MapObject mapObject, Point point) {
        PlacemarkMapObject marker = (PlacemarkMapObject)mapObject;

        setActive(marker);

        // event
        WritableMap clickEvent = Arguments.createMap();
        Object userData = mapObject.getUserData();

        if (userData instanceof HashMap) {
            HashMap userDataToConvert = (HashMap)userData;
            // Passes the point's user data to JavaScript under "point". The cast below requires
            // the view to have been created with a ReactContext.
            clickEvent.putMap("point", DensityUtils.toWritableMap(userDataToConvert));
            ReactContext reactContext = (ReactContext)this.getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onMarkerPress", clickEvent);
        }

        return true;
    }

    // method for async loading icons
    private void applyLoadedIcon(PlacemarkMapObject mapObject, String icon, Boolean rounded, boolean isEndZoom, String cost, String subText, IconStyle baseIconStyle, Bitmap bmp) {
        if (mapObject != null) {
            try {
                ImageProvider newIconImage = ImageProvider.fromBitmap(bmp);
                iconCache.put(icon, newIconImage);

                if (rounded && isEndZoom) {
                    LabelImageProvider labelImage = new LabelImageProvider(cost, true, subText, false);
                    // The label is drawn only if labels were wanted and the zoom was at or above
                    // 13 when the load was requested. The taller-label anchor is used only when a
                    // date line is actually present.
                    applyCompositeIcon(mapObject, baseIconStyle, labelImage, newIconImage, baseScale, clusterMode && !subText.isEmpty() ? pinAnchorWithCost : pinAnchor, true);
                } else {
                    if (mapObject.isValid()) {
                        mapObject.setIcon(newIconImage);
                        mapObject.setIconStyle(baseIconStyle);
                    }
                }
            } catch(Exception ex) {}
        }
    }

    // method for async loading icons
    private void onUserIconLoaded(String icon, Bitmap bmp) {
        if (icon.equals(userIconSource)) {
            userIconBitmap = bmp;
            updateUserLocationIcon();
        }
    }

    /**
     * Converts only flat maps. Null, number (always read as Double) and string values pass, and
     * any other type, such as a boolean, nested map or array, throws IllegalArgumentException. For
     * example {lat: 55.7, zoom: 12} becomes {"lat"=55.7, "zoom"=12.0}.
     */
    private HashMap readableMapToHashMap(ReadableMap readableMap) {
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        HashMap map = new HashMap();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch (type) {
                case Null:
                    map.put(key, null);
                    break;
                case Number:
                    map.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }

        return map;
    }

    /**
     * Picks one of three looks. isDisabled true means the disabled icon, with the placemark
     * tracked for a later redraw. A present icon means that icon, with a label once the zoom is at
     * or above 13. Neither makes the point the address placemark, and with several such points the
     * last one wins. Cost is passed empty here, so label text comes with the next
     * updateMarkerStyle.
     */
    private void applyMarkerStyle(PlacemarkMapObject marker, HashMap objectToConvert, IconStyle baseIconStyle) {
        Object icon = objectToConvert.get("icon");
        Object isDisabled = objectToConvert.get("isDisabled");

        if (isDisabled != null && (Boolean) isDisabled) {
            setPlacemarkIcon(disabledIcon, marker, baseIconStyle, false, "", false, "");
            disabledPlacemarks.add(marker);
        } else if (icon != null) {
            setPlacemarkIcon(icon.toString(), marker, baseIconStyle, true, "", false, "");
        } else {
            addressPlacemark = marker;
            // The style object belongs to the caller, so this scale change stays on it after the
            // call returns.
            baseIconStyle.setScale(disabledScale);
            setPlacemarkIcon(this.addressIcon, marker, baseIconStyle, false, "", true, "");
        }
    }

    /**
     * Draws the default user marker on a 70 px square. The ring radius is (stroke + 35) / 2 and
     * the fill radius is 17.5, so a stroke width of 0 hides the ring and a width of 10 leaves a 5
     * px ring (22.5 against 17.5).
     */
    public Bitmap getCircle() {
        int imageSize = 70;
        int canvasSize = imageSize;

        float center = canvasSize / 2;
        float imageRadius = imageSize / 2;

        final float radius = (userIconStrokeWidth + imageRadius) / 2;

        Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(userIconStrokeColor);
        canvas.drawCircle(center, center, radius, paint);

        // Color.parseColor throws IllegalArgumentException on an unparseable string.
        paint.setColor(Color.parseColor(userIconFillColor));
        canvas.drawCircle(center, center, imageRadius / 2, paint);

        return bitmap;
    }

    // Expect a point to zoom to, then get camera position, increase zoom for getCameraPosition default increase 1,
    // then, animate to the new position
    public void zoomToPoint(Point point) {
        // get current camera position
        CameraPosition currentPosition = getMapWindow().getMap().getCameraPosition();

        // create a new one with increased zoom
        CameraPosition finalPosition = new CameraPosition(
                point,
                currentPosition.getZoom() + 1.f,
                currentPosition.getAzimuth(),
                currentPosition.getTilt()
        );

        // With no callback passed, nothing is told when the 0.7 s animation ends. The finished
        // camera event still reaches onCameraPositionChanged.
        getMapWindow()
                .getMap()
                .move(finalPosition, new Animation(Animation.Type.SMOOTH, 0.7f), null);
    }

    /**
     * Loads an icon ahead of use, and the result goes to cacheIconBitmap. Unlike setPlacemarkIcon,
     * it treats a key that maps to null (a load in flight) the same as a missing key. Exceptions
     * from starting the load are ignored.
     */
    public void loadIcon(String icon, boolean rounded, boolean disabled) {
        Object iconImage = iconCache.get(icon);

        if (iconImage == null) {
            try {
                ImageLoader.loadBitmap(getContext(), icon, iconWidth, iconHeight, rounded, bmp -> cacheIconBitmap(icon, disabled, (Bitmap) bmp));
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Acts only on finished moves, so the restyling below runs once per gesture or animation, not
     * on every frame.
     */
    @Override
    public void onCameraPositionChanged(
            Map map,
            CameraPosition cameraPosition,
            CameraUpdateReason cameraUpdateReason,
            boolean finished) {
        if (finished) {
            ReactContext reactContext = (ReactContext)this.getContext();
            WritableMap event = Arguments.createMap();
            // The event carries an empty map. JavaScript only learns that the camera stopped, not
            // where.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onCameraPositionChange", event);

            // new zoom
            float newZoom = cameraPosition.getZoom();

            // flags for current zoom state
            boolean isCurrentZoomSmall = currentZoom < clusterZoomThreshold;
            // These flags are taken before currentZoom is overwritten below. That order is what
            // lets a crossing of the threshold be detected.
            boolean isNewZoomSmall = newZoom < clusterZoomThreshold;
            boolean isCurrentZoomBig = currentZoom >= clusterZoomThreshold;
            boolean isNewZoomBig = newZoom >= clusterZoomThreshold;
            // Computed from the final camera position, not read from the map, so it matches the
            // position this event reports.
            VisibleRegion newVisibleRegion = map.visibleRegion(cameraPosition);
            boolean isVisibleRegionTheSame = visibleRegion.equals(newVisibleRegion);

            visibleRegion = newVisibleRegion;
            currentZoom = newZoom;

            // marker setup
            if (!visiblePlacemarks.isEmpty()) {
                // refresh
                for (int i = 0; i < visiblePlacemarks.size(); i++) {
                    // Every previously visible placemark goes back to its style without a date,
                    // except the active one, which keeps its enlarged look.
                    PlacemarkMapObject marker = (PlacemarkMapObject) visiblePlacemarks.get(i);

                    if (!marker.equals(activePlacemark) && marker.isValid()) {
                        updateMarkerStyle(marker, false);
                    }
                }
            }

            // Cleared only after the reset loop above, because that loop reads it.
            visiblePlacemarks.clear();

            // get visible markers
            Set<String> visibleDeliveryDates = new HashSet<>();

            List<Point> geometry = Arrays.asList(
                    visibleRegion.getBottomRight(),
                    visibleRegion.getTopLeft(),
                    visibleRegion.getBottomLeft(),
                    visibleRegion.getTopRight()
            );

            // Takes the extremes of the four corners, so a rotated view still yields an enclosing
            // latitude and longitude box. Placemarks just outside the visible area but inside the
            // box also count.
            Point south = Collections.min(geometry, Comparator.comparingDouble(Point::getLatitude));
            Point north = Collections.max(geometry, Comparator.comparingDouble(Point::getLatitude));
            Point west = Collections.min(geometry, Comparator.comparingDouble(Point::getLongitude));
            Point east = Collections.max(geometry, Comparator.comparingDouble(Point::getLongitude));

            for (Object element : placemarksById.entrySet()) {
                java.util.Map.Entry<String, PlacemarkMapObject> pair = (java.util.Map.Entry) element;

                PlacemarkMapObject marker = pair.getValue();

                if (marker.getGeometry().getLatitude() >= south.getLatitude() &&
                        marker.getGeometry().getLatitude() <= north.getLatitude() &&
                        marker.getGeometry().getLongitude() >= west.getLongitude() &&
                        marker.getGeometry().getLongitude() <= east.getLongitude()
                ) {
                    // The active placemark is kept out of the restyle list but still adds its date
                    // below, so it affects clusterMode.
                    if (!marker.equals(activePlacemark)) {
                        visiblePlacemarks.add(marker);
                    }

                    final MarkerData markerData = createMarkerData(marker, false);

                    if (markerData != null) {
                        // A missing date reads as "", so one dated and one undated placemark
                        // already make two distinct dates.
                        visibleDeliveryDates.add(markerData.getDeliveryDate());
                    }
                }
            }

            if (!visiblePlacemarks.isEmpty()) {
                // For example, 10 visible placemarks with dates Mon and Tue give true. 16
                // placemarks give false, and 5 that all share one date give false.
                boolean newClusterMode = visiblePlacemarks.size() <= clusterSizeLimit && visibleDeliveryDates.size() > 1;
                // Reduces to: restyle when the zoom crossed 13 in either direction, when the
                // region changed, or when cluster mode flipped. For example, a move from zoom 12.5
                // to 13.2 is a crossing, so the result is true.
                final boolean shouldUpdate = !((!isCurrentZoomSmall || !isNewZoomBig) && (!isNewZoomSmall || !isCurrentZoomBig) && isVisibleRegionTheSame && newClusterMode == clusterMode);

                // Set before the loop below because setPlacemarkIcon and createMarkerData read
                // clusterMode while restyling.
                if (newClusterMode != clusterMode) {
                    clusterMode = newClusterMode;
                }

                if (shouldUpdate) {
                    for (int i = 0; i < visiblePlacemarks.size(); i++) {
                        PlacemarkMapObject marker = (PlacemarkMapObject) visiblePlacemarks.get(i);
                        updateMarkerStyle(marker, clusterMode);
                    }
                }
            }
        }
    }

    /**
     * Draws each map label as a bitmap on request. A boxed provider draws a cost bubble, with a
     * second line when subText is not empty. An unboxed one draws a cluster's count in a circle.
     * As an inner class it reads nightMode, clusterColor and textColor when the image is drawn,
     * not when the provider is created.
     */
    public class LabelImageProvider extends ImageProvider {
        private final String labelText;
        private final String subText;
        private final Boolean boxed;
        private final Boolean enlarged;

        /**
         * All sizes are converted from dp to pixels once per provider.
         */
        private final int smallFontSize = DensityUtils.dpToPx(getContext(), 10);
        private final int largeFontSize = DensityUtils.dpToPx(getContext(), 14);
        private final int smallSubFontSize = DensityUtils.dpToPx(getContext(), 8);
        private final int iconPadding = DensityUtils.dpToPx(getContext(), 20);
        private final int textPaddingX = DensityUtils.dpToPx(getContext(), 15);
        private final int bubbleOffset = DensityUtils.dpToPx(getContext(), 2);
        private final int verticalPadding = DensityUtils.dpToPx(getContext(), 6);

        public LabelImageProvider(String labelText, Boolean boxed, String subText, boolean enlarged) {
            this.labelText = labelText;
            this.subText = subText;
            this.boxed = boxed;
            this.enlarged = enlarged;
        }

        /**
         * Traces a shape with a square left side, a top-right corner curved over startRadius and a
         * bottom-right corner curved over endRadius. Each corner is a quadratic curve whose
         * control point is the sharp corner.
         */
        public static void drawBubble(Canvas canvas, float left, float top, float right, float bottom, float startRadius, float endRadius, Paint paint) {
            Path path = new Path();

            path.moveTo(left, top);
            path.lineTo(right - startRadius, top); // Top line
            path.quadTo(right, top, right, top + startRadius); // Top-right arc
            path.lineTo(right, bottom - endRadius); // Right line, smaller corner radius
            path.quadTo(right, bottom, right - endRadius, bottom); // Bottom-right arc
            path.lineTo(left, bottom); // Bottom line
            path.lineTo(left, top); // Left line
            path.close(); // Close the path

            canvas.drawPath(path, paint);
        }

        /**
         * Adds a faint shadow, black at alpha 14 out of 255, offset 2 px to the right with no
         * vertical offset.
         */
        private Paint createFillPaint(int color) {
            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(color);
            fillPaint.setShadowLayer(2, 2, 0, Color.argb(14, 0,0,0));

            return fillPaint;
        }

        /**
         * Ascent is negative and descent positive, so the absolute values add up to the glyph
         * height without leading. For example, ascent -10.5 and descent 2.9 give 13.4.
         */
        private float getFontHeight(Paint.FontMetrics fontMetrics) {
            return Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
        }

        /**
         * Loads the typeface from the app's assets on every call, so the font file must be bundled
         * there. The text turns white in night mode.
         */
        private Paint createTextPaint(int fontSize, Paint.Align align) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-SemiBold.ttf");

            Paint paint = new Paint();
            paint.setTypeface(typeface);
            paint.setTextSize(fontSize);
            paint.setTextAlign(align);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(nightMode ? Color.WHITE : textColor);
            paint.setAntiAlias(true);

            return paint;
        }

        /**
         * Builds the two-line bubble for a cost with a date. At a density of 2 (bubbleOffset 4,
         * verticalPadding 12, textPaddingX 30), a widest line of 80.3 px and line heights of 27.2
         * and 22.0 give a width of 81 + 30 + 24 = 135 and a height of ceil(4 + 61.2) = 66.
         */
        private Bitmap createTextBitmap(int bgColor) {
            // Enlarged uses 14 dp main text with 10 dp sub text. Otherwise 10 dp with 8 dp.
            int fontSize = enlarged ? largeFontSize : smallFontSize;
            Paint textPaint = createTextPaint(fontSize, Paint.Align.LEFT);

            Paint subTextPaint = createTextPaint(enlarged ? smallFontSize : smallSubFontSize, Paint.Align.LEFT);

            Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
            Paint.FontMetrics subTextMetrics = subTextPaint.getFontMetrics();

            float textHeight = getFontHeight(textMetrics);
            float subTextHeight = getFontHeight(subTextMetrics);

            final float textWidth = textPaint.measureText(labelText);
            final float subTextWidth = subTextPaint.measureText(subText);

            final float maxWidth = Math.max(textWidth, subTextWidth);
            final float itemHeight = textHeight + subTextHeight + verticalPadding;

            final int canvasWidth = (int) Math.ceil(maxWidth) + textPaddingX + verticalPadding * 2;
            final int canvasHeight = (int) Math.ceil(bubbleOffset + itemHeight);

            final Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint fillPaint = createFillPaint(bgColor);

            float radius = DensityUtils.dpToPx(getContext(), enlarged ? 20 : 16);
            // -(bubbleOffset / 2) uses integer division and places the square left edge just off
            // the canvas. The bubble bottom sits at itemHeight - bubbleOffset, not at the canvas
            // bottom.
            drawBubble(canvas, (float) -(bubbleOffset / 2), bubbleOffset / 2.0F, canvasWidth - bubbleOffset, itemHeight - bubbleOffset, radius, radius, fillPaint);

            // Since textHeight equals descent - ascent, this reduces to bubbleOffset - ascent,
            // which puts the top of the main text bubbleOffset below the canvas top. The date line
            // is placed the same way, bubbleOffset below the main baseline.
            float textYPos = textHeight / 2 - (textMetrics.ascent + textMetrics.descent) / 2 + bubbleOffset;

            canvas.drawText(labelText, textPaddingX, textYPos, textPaint);
            canvas.drawText(subText, textPaddingX, subTextHeight / 2 - (subTextMetrics.ascent + subTextMetrics.descent) / 2 + textYPos + bubbleOffset, subTextPaint);

            return bitmap;
        }

        // unique id per label content and theme
        @Override
        public String getId() {
            // Covers text, night mode, sub text, the enlarged and boxed flags and the cluster colour,
            // so a change to any of them yields a new image.
            return "text_" + this.labelText + nightMode + this.subText + this.enlarged + this.boxed + clusterColor;
        }

        /**
         * The background is white by day and textColor at night. Labels with a date go to
         * createTextBitmap. Other boxed labels get a single-line rounded box, and unboxed labels
         * get the cluster circle.
         */
        @Override
        public Bitmap getImage() {
            int defaultBgColor = Color.WHITE;
            int bgColor = defaultBgColor;

            if (nightMode) {
                bgColor = textColor;
            }

            if (boxed) {
                if (!this.subText.isEmpty()) {
                    return createTextBitmap(bgColor);
                }

                int fontSize = enlarged ? largeFontSize : smallFontSize;
                // paint for getting metrics
                Paint textPaint = createTextPaint(fontSize, Paint.Align.LEFT);

                float textWidth = textPaint.measureText(this.labelText);
                Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
                // Uses top and bottom, which span more than ascent and descent, so the box has
                // room for any glyph of the font.
                float textHeight = Math.abs(textMetrics.bottom) + Math.abs(textMetrics.top);

                // fill rect
                Paint fillPaint = createFillPaint(bgColor);

                /* additional width to correctly rect draw*/
                float canvasWidth = textWidth + iconPadding;
                // The box fills y 2 to textHeight + 8 on a bitmap textHeight + 12 tall. Its left
                // edge starts at -1, just off the canvas.
                float canvasHeight = textHeight + 8.f;

                // bitmap
                final Bitmap bitmap = Bitmap.createBitmap((int) canvasWidth, (int) textHeight + 12, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // draw
                canvas.drawRoundRect(-1.f, 2.f, canvasWidth, canvasHeight, 16.f, 16.f, fillPaint);

                // The text starts at textPaddingX, and the width adds iconPadding, so iconPadding
                // - textPaddingX is left to the right of the text (10 px at a density of 2). The
                // baseline centres the glyphs vertically within canvasHeight.
                canvas.drawText(this.labelText, textPaddingX, canvasHeight / 2 - (textMetrics.ascent + textMetrics.descent) / 2 ,
                        textPaint);

                return bitmap;
            } else {
                if (this.labelText.isEmpty()) {
                    return Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
                }

                // paint for getting metrics and width
                Paint textPaint = createTextPaint(50, Paint.Align.CENTER);

                textPaint.setColor(nightMode ? Color.WHITE : Color.parseColor(clusterColor));

                float textWidth = textPaint.measureText(this.labelText);

                Paint.FontMetrics textMetrics = textPaint.getFontMetrics();

                float textHeight = getFontHeight(textMetrics);

                // The circle must hold the text rectangle's corners, so its size comes from half
                // the rectangle's diagonal. For example, width 56 and height 68 give a diagonal of
                // 88.09, then 44.05 + 12 = 56.05, doubled and rounded to a diameter of 112. The
                // inner circle radius of 50 then clears 44.05.
                float textDiagonal = (float) Math.sqrt(textWidth * textWidth + textHeight * textHeight);
                float hypotenuse = textDiagonal / 2.f;

                int diameter = (int) (((hypotenuse) + 9.f + 3.f) * 2.f + 0.5f);
                int radius = diameter / 2;

                // bitmap
                final Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);

                paint.setColor(Color.parseColor(clusterColor));
                paint.setStrokeWidth(3.f);
                paint.setStyle(Paint.Style.STROKE);
                // A 3 px stroke is centred on its path, so the fill drawn over the same radius
                // covers the inner half of it and leaves an outer ring of 1.5 px.
                canvas.drawCircle(radius, radius, radius - 6.f, paint);

                // draw
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(bgColor);
                canvas.drawCircle(radius, radius, radius - 6.f, paint);

                // The x of radius centres the text horizontally. Subtracting the mean of ascent
                // and descent centres the glyphs vertically on the circle's middle.
                canvas.drawText(this.labelText, radius, radius - (textMetrics.ascent + textMetrics.descent) / 2, textPaint);

                return bitmap;
            }
        }
    }

    /**
     * Each new cluster is recorded for later night-mode redraws and gets an unboxed count icon,
     * such as "7" for seven placemarks. The view itself becomes its tap listener.
     */
    @Override
    public void onClusterAdded(Cluster cluster) {
        clusterObjects.add(cluster);
        cluster.getAppearance().setIcon(new LabelImageProvider(Integer.toString(cluster.getSize()), false, "", false));
        cluster.addClusterTapListener(this);
    }

    /**
     * Zooms one level in on the cluster's position. Returning true marks the tap as handled.
     */
    @Override
    public boolean onClusterTap(Cluster cluster) {
        Point point = cluster.getAppearance().getGeometry();
        zoomToPoint(point);
        return true;
    }

    /**
     * Sends onMapLoadedEnd with an empty map once the map reports it has loaded.
     */
    @Override
    public void onMapLoaded(MapLoadStatistics mapLoadStatistics) {
        // event
        WritableMap clickEvent = Arguments.createMap();
        ReactContext reactContext = (ReactContext)this.getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onMapLoadedEnd", clickEvent);
    }

    /**
     * Long taps are ignored.
     */
    @Override
    public void onMapLongTap(Map map, Point point) {

    }

    /**
     * Sends the tapped coordinate to JavaScript as "point" with "lat" and "lon".
     */
    @Override
    public void onMapTap(Map map, Point point) {
        // event
        WritableMap clickEvent = Arguments.createMap();
        WritableMap clickPoint = Arguments.createMap();
        clickPoint.putDouble("lat", point.getLatitude());
        clickPoint.putDouble("lon", point.getLongitude());

        clickEvent.putMap("point", clickPoint);

        ReactContext reactContext = (ReactContext)this.getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onMapPress", clickEvent);
    }

    /**
     * Keeps the view so that later icon setters can restyle it, then applies the current icon
     * settings.
     */
    @Override
    public void onObjectAdded(UserLocationView userLocationView) {
        this.userLocationView = userLocationView;
        updateUserLocationIcon();
    }

    /**
     * The reference is kept after removal, and updateUserLocationIcon will still write to it.
     */
    @Override
    public void onObjectRemoved(UserLocationView userLocationView) {
    }

    /**
     * The icon is applied again on every update.
     */
    @Override
    public void onObjectUpdated(UserLocationView userLocationView, ObjectEvent objectEvent) {
        this.userLocationView = userLocationView;
        updateUserLocationIcon();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The map is emptied before the parent stops, so after a restart nothing shows until setPoints
     * runs again.
     */
    @Override
    public void onStop() {
        clearMap();
        super.onStop();
    }

    /**
     * The static icon cache and all placemarks are gone after this, so points must be set again to
     * show anything. Clearing the map's objects removes the cluster collection too, so a new one
     * takes the next points.
     */
    public void clearMap() {
        // The old collection is cleared before the map's objects are cleared, and a new one is
        // made only after wiping. The next setPoints call needs that fresh collection.
        clusterCollection.clear();
        disabledPlacemarks.clear();
        placemarksById.clear();
        addressPlacemark = null;
        iconCache.clear();
        clusterObjects.clear();
        visiblePlacemarks.clear();
        getMapWindow().getMap().getMapObjects().clear();
        getMapWindow().getMap().wipe();
        clusterCollection = getMapWindow().getMap().getMapObjects().addClusterizedPlacemarkCollection(this);
    }

    /**
     * Returns a value only when the map is non-null, holds the key and the value is a Double. An
     * Integer 5, a string or a missing key all give null.
     */
    public Double getDoubleValue(HashMap hashMap, String key) {
        if (hashMap != null && hashMap.containsKey(key)) {
            final Object object = hashMap.get(key);

            if (object instanceof Double) {
                return (Double)hashMap.get(key);
            }
        }
        return null;
    }

    /**
     * Puts the active placemark back to its normal look: its own z index, the base scale and the
     * non-active label anchors. The composite pin is redrawn only when both label and icon image
     * exist, so disabled placemarks only get their scale back.
     */
    public void resetActivePlacemark() {
        if (activePlacemark == null || !activePlacemark.isValid()) {
            return;
        }

        IconStyle activeIconStyle = getBaseIconStyle();

        MarkerData markerData = createMarkerData(activePlacemark, false);

        if (markerData != null) {
            activePlacemark.setZIndex(markerData.getZIndex());

            if (Boolean.TRUE.equals(markerData.isDisabled())) {
                activeIconStyle.setScale(baseScale);
                activePlacemark.setIconStyle(activeIconStyle);
            }

            LabelImageProvider labelImage = markerData.getLabelImage();
            ImageProvider iconImage = markerData.getIconImage();

            if (labelImage != null && iconImage != null) {
                applyCompositeIcon(activePlacemark, activeIconStyle, labelImage, iconImage, baseScale, clusterMode ? pinAnchorWithCost : pinAnchor, true);
            }
        }

        // reset
        activePlacemark = null;
    }

    /**
     * Resets the previous active placemark first, so at most one is enlarged at a time. The z
     * index of 10 draws this one above placemarks whose data gives a lower zIndex.
     */
    void setActive(PlacemarkMapObject marker) {
        resetActivePlacemark();

        IconStyle activeIconStyle = getBaseIconStyle();

        MarkerData markerData = createMarkerData(marker, true);

        marker.setZIndex(10.f);

        if (markerData != null) {
            if (Boolean.TRUE.equals(markerData.isDisabled())) {
                // Disabled placemarks have no icon key, so only their scale grows to 1.3.
                activeIconStyle.setScale(activeScale);
                marker.setIconStyle(activeIconStyle);
            } else {
                LabelImageProvider labelImage = markerData.getLabelImage();
                ImageProvider iconImage = markerData.getIconImage();

                if (labelImage != null && iconImage != null) {
                    // The label uses the large fonts because createMarkerData was called with
                    // enlarged set above.
                    applyCompositeIcon(marker, activeIconStyle, labelImage, iconImage, activeScale, clusterMode ? activePinAnchorWithCost : activePinAnchor, true);
                }
            }

        }

        activePlacemark = marker;
    }

    /**
     * setPoints stores ids formatted with "%.0f", so an id of 42.0 is stored as "42", which
     * matches String.valueOf(42). Unknown or removed placemarks are ignored.
     */
    public void setActivePlacemark(int placemarkId) {
        PlacemarkMapObject placemark = (PlacemarkMapObject) placemarksById.get(String.valueOf(placemarkId));

        if (placemark == null || !placemark.isValid()) {
            return;
        }

        setActive(placemark);
    }

    /**
     * Does nothing when the URI is unchanged. If the rounded load started here has not finished,
     * the refresh right after finds no cache entry, and setPlacemarkIcon starts its own load that
     * later applies the image to the address placemark.
     */
    public void setAddressIcon(String uri) {
        if (!Objects.equals(this.addressIcon, uri)) {
            this.addressIcon = uri;
            // load resized icon
            loadIcon(uri, true, false);
            refreshAddressPlacemark();
        }
    }

    /**
     * Only stores the colour. LabelImageProvider reads it at draw time and includes it in its id,
     * so clusters pick it up when their icons are next created, in onClusterAdded or setNightMode.
     */
    public void setClustersColor(String color) {
        if (!Objects.equals(this.clusterColor, color)) {
            this.clusterColor = color;
        }
    }

    /**
     * Does nothing when the URI is unchanged. Once the load completes, cacheIconBitmap redraws
     * every disabled placemark.
     */
    public void setDisabledIcon(String uri) {
        if (!Objects.equals(this.disabledIcon, uri)) {
            this.disabledIcon = uri;
            // load resized icon
            loadIcon(uri, false, true);
        }
    }

    /**
     * Sets the map's focus rectangle to the whole window minus a strip at the bottom. value is in
     * dp, so 100 at a density of 2.5 removes 250 px.
     */
    public void setFocus(int value) {
        int bottomInsetPx = DensityUtils.dpToPx(this.getContext(), value);

        ScreenPoint topLeft = new ScreenPoint(0.f, 0.f);
        ScreenPoint bottomRight = new ScreenPoint(
                getMapWindow().width(),
                getMapWindow().height() - bottomInsetPx
        );

        ScreenRect screenRect = new ScreenRect(topLeft, bottomRight);

        getMapWindow().setFocusRect(screenRect);
    }

    /**
     * Needs numeric lat and lon, and zoom, azimuth and tilt default to 10, 0 and 0. currentZoom is
     * set before the move, so label decisions match the new zoom even before the camera callback
     * fires. Conversion errors, such as a boolean value, are logged and ignored.
     */
    public void setInitialRegion(ReadableMap initialRegion) {
        if (initialRegion != null) {
            try {
                HashMap objectToConvert = readableMapToHashMap(initialRegion);
                Double lat = getDoubleValue(objectToConvert, "lat");
                Double lon = getDoubleValue(objectToConvert, "lon");

                if (lat != null && lon != null) {
                    Double zoomDouble = getDoubleValue(objectToConvert, "zoom");
                    Double azimuthDouble = getDoubleValue(objectToConvert, "azimuth");
                    Double tiltDouble = getDoubleValue(objectToConvert, "tilt");

                    float zoom = zoomDouble != null ? zoomDouble.floatValue() : 10.f;
                    float azimuth = azimuthDouble != null ? azimuthDouble.floatValue() : 0.f;
                    float tilt = tiltDouble != null ? tiltDouble.floatValue() : 0.f;

                    currentZoom = zoom;

                    Point nativePoint = new Point(lat, lon);
                    // A duration of 0 makes moveCamera jump without animation and leaves
                    // savedCameraPosition unchanged.
                    moveCamera(new CameraPosition(nativePoint, zoom, azimuth, tilt), 0.f, 0);
                }
            } catch (Exception ex) {
                Log.e("MapView", "error", ex);
            }
        }
    }

    /**
     * nightMode is stored first because every provider built below reads it. Its change alters the
     * provider ids, so cluster and marker images are drawn again.
     */
    public void setNightMode(Boolean value) {
        nightMode = value;

        // refresh cluster icons
        if (!clusterObjects.isEmpty()) {
            int count = clusterObjects.size();

            for (int i = 0; i < count; i++) {
                Cluster cluster = (Cluster) clusterObjects.get(i);

                if (cluster.isValid()) {
                    LabelImageProvider labelImage = new LabelImageProvider(Integer.toString(cluster.getSize()), false, "", false);
                    cluster.getAppearance().setIcon(labelImage);
                }
            }
        }

        // refresh markers
        if (!placemarksById.isEmpty() && currentZoom >= clusterZoomThreshold) {
            for (Object element : placemarksById.entrySet()) {
                java.util.Map.Entry<String, PlacemarkMapObject> pair = (java.util.Map.Entry)element;

                PlacemarkMapObject marker = pair.getValue();

                boolean isActive = marker.equals(activePlacemark);

                MarkerData markerData = createMarkerData(marker, isActive);

                if (markerData != null && markerData.getIcon() != null) {
                    if (isActive) {
                        // setActive resets this same placemark and activates it again, which
                        // rebuilds its enlarged label in the new colours.
                        setActive(marker);
                    } else {
                        IconStyle baseIconStyle = getBaseIconStyle();
                        baseIconStyle.setScale(baseScale);

                        // The date line is included only in cluster mode, which keeps the label
                        // consistent with the last camera restyle.
                        setPlacemarkIcon(markerData.getIcon(), marker, baseIconStyle, true, markerData.getCost(), false, clusterMode ? markerData.getDeliveryDate() : "");
                    }
                }
            }
        }

        // The map's own tiles switch only after the icons have been rebuilt.
        getMapWindow().getMap().setNightModeEnabled(value);
    }

    /**
     * Replaces every placemark with one per point. A point needs a HashMap with a "pos" map
     * holding Double "latitude" and "longitude", and any other entry is skipped. Placemarks are
     * indexed by pickup_point_id. With duplicate ids the later placemark replaces the earlier in
     * the lookup, so only the later one takes part in camera restyles and setActivePlacemark.
     */
    @SuppressLint("DefaultLocale")
    public void setPoints(ArrayList<Object> points) {
        // try to get active placemark ID because placemark will delete too
        Double activePickupPointId = null;

        // The id has to be read now, because the clear below removes the placemark object itself.
        // Errors while reading are logged and leave the id null.
        if (activePlacemark != null) {
            try {
                if (activePlacemark.getUserData() instanceof HashMap) {
                    activePickupPointId = (Double) ((HashMap) activePlacemark.getUserData()).get("pickup_point_id");
                }
            } catch (Exception ex) {
                Log.e("MapView", "Exception caught", ex);
            }
        }

        if (clusterCollection.isValid()) {
            clusterCollection.clear();
        }

        // All per-point state is reset alongside the collection, so no list keeps placemarks that
        // are no longer on the map.
        clusterObjects.clear();
        disabledPlacemarks.clear();
        placemarksById.clear();
        addressPlacemark = null;
        activePlacemark = null;

        final int pointsCount = points.size();

        IconStyle baseIconStyle = getBaseIconStyle();

        for (int i = 0; i < pointsCount; i++) {
            Object pointObj = points.get(i);

            if (!(pointObj instanceof HashMap)) {
                continue;
            }

            HashMap objectToConvert = (HashMap) pointObj;
            HashMap pos = (HashMap) objectToConvert.get("pos");

            Double lat = getDoubleValue(pos, "latitude");
            Double lon = getDoubleValue(pos, "longitude");

            if (lat == null || lon == null) {
                continue;
            }

            Point point = new Point(lat, lon);

            // add placemark to collection
            PlacemarkMapObject marker = clusterCollection.addPlacemark();

            marker.setGeometry(point);
            marker.setUserData(objectToConvert);

            final Double zIndex = (Double)objectToConvert.get("zIndex");

            if (zIndex != null) {
                marker.setZIndex(zIndex.floatValue());
            }

            // The shared baseIconStyle passes to each point in turn. Any scale that
            // applyMarkerStyle sets on it stays set for the points after it.
            applyMarkerStyle(marker, objectToConvert, baseIconStyle);

            marker.addTapListener(placemarkTapListener);

            Double pickupPointId = (Double)objectToConvert.get("pickup_point_id");

            placemarksById.put(String.format(Locale.ROOT, "%.0f", pickupPointId), marker);
        }

        // Makes the point with the same id active again in the rebuilt set, if it is still
        // present.
        if (activePickupPointId != null) {
            setActivePlacemark(activePickupPointId.intValue());
        }

        // Clusters placemarks within a radius of 50. Above zoom 12 the map shows them unclustered.
        clusterCollection.clusterPlacemarks(50.0, 12);

        // After 300 ms the camera jumps to currentZoom, keeping target, azimuth and tilt.
        // TimerTask runs on the timer's own thread, so the camera call is handed to the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                // The timer's only task: its thread ends with it.
                timer.cancel();
                UiThreadUtil.runOnUiThread(this::zoomToCurrentZoom);
            }

            private void zoomToCurrentZoom() {
                zoomCameraTo(currentZoom, 0.f, 0);
            }
        }, 300);
    }

    /**
     * Scrolling and zooming are switched on or off together.
     */
    public void setScrollGestureEnabled(boolean value) {
        getMapWindow().getMap().setScrollGesturesEnabled(value);
        getMapWindow().getMap().setZoomGesturesEnabled(value);
    }

    /**
     * The layer is created once and reused on later calls. Showing it attaches this view as the
     * object listener, so onObjectAdded styles the marker, with heading mode off. Hiding it
     * detaches the listener, while userLocationView keeps its last value.
     */
    public void setShowUserPosition(Boolean value) {
        if (userLocationLayer == null) {
            userLocationLayer = MapKitFactory.getInstance().createUserLocationLayer(getMapWindow());
        }

        if (value) {
            userLocationLayer.setObjectListener(this);
            userLocationLayer.setVisible(true);
            userLocationLayer.setHeadingModeActive(false);
        } else {
            userLocationLayer.setVisible(false);
            userLocationLayer.setObjectListener(null);
        }
    }

    /**
     * Each icon setter stores its value and redraws at once. The redraw does nothing before the
     * user location view exists.
     */
    public void setUserIconFillColor(String value) {
        userIconFillColor = value;
        updateUserLocationIcon();
    }

    public void setUserIconScale(float value) {
        userIconScale = value;
        updateUserLocationIcon();
    }

    /**
     * Loads the image without rounding. value is captured so that onUserIconLoaded can drop a
     * result for a source that has since been replaced.
     */
    public void setUserIconSource(String value) {
        userIconSource = value;
        ImageLoader.loadBitmap(getContext(), userIconSource, iconWidth, iconHeight, false, bmp -> onUserIconLoaded(value, (Bitmap) bmp));
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unparseable string, and the old
     * colour then stays.
     */
    public void setUserIconStrokeColor(String value) {
        userIconStrokeColor = Color.parseColor(value);
        updateUserLocationIcon();
    }

    public void setUserIconStrokeWidth(float value) {
        userIconStrokeWidth = value;
        updateUserLocationIcon();
    }

    /**
     * Redraws a placemark as its icon plus a cost label, with the date line only when showSubText
     * is set. Placemarks with isDisabled true have no icon key, and the address point has neither
     * an icon nor a false flag, so both are left untouched.
     */
    public void updateMarkerStyle(PlacemarkMapObject marker, boolean showSubText) {
        MarkerData markerData = createMarkerData(marker, false);

        if (markerData != null) {
            IconStyle baseIconStyle = getBaseIconStyle();

            if (markerData.getIcon() != null || Boolean.FALSE.equals(markerData.isDisabled())) {
                setPlacemarkIcon(markerData.getIcon(), marker, baseIconStyle, true, markerData.getCost(), false, showSubText ? markerData.getDeliveryDate() : "");
            }
        }
    }

    /**
     * type 0 gives a smooth animation and any other value a linear one. Only animated moves update
     * savedCameraPosition, which restoreCameraPosition returns to. A duration of 0 or less jumps
     * there at once.
     */
    public void moveCamera(CameraPosition cameraPosition, float duration, int type) {
        if (duration > 0) {
            Animation.Type animationType = type == 0 ? Animation.Type.SMOOTH : Animation.Type.LINEAR;

            getMapWindow().getMap().move(cameraPosition, new Animation(animationType, duration), null);
            savedCameraPosition = getMapWindow().getMap().getCameraPosition();
        } else {
            getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * Draws the placemark as two layers of one composite icon: "pin" with the icon image and
     * "cost" with the label at costScale. Setting a layer by the same name again replaces it.
     * pinIconStyle belongs to the caller and keeps the scale set here.
     */
    void applyCompositeIcon(PlacemarkMapObject marker, IconStyle pinIconStyle, LabelImageProvider labelImage, ImageProvider iconImage, Float pinScale, PointF costAnchor, boolean costVisible) {
        pinIconStyle.setScale(pinScale);
        marker.useCompositeIcon().setIcon("pin", iconImage, pinIconStyle);

        if (labelImage != null) {
            IconStyle costIconStyle = new IconStyle();
            costIconStyle.setScale(costScale);
            costIconStyle.setAnchor(costAnchor);
            costIconStyle.setVisible(costVisible);

            marker.useCompositeIcon()
                    .setIcon("cost", labelImage, costIconStyle);
        }
    }

    /**
     * Central icon setter, for which iconCache has three states. A missing key is marked as
     * loading with null and starts a load that completes in applyLoadedIcon. A key that maps to
     * null means a load is in flight, and the call returns without an icon. A present image is
     * applied at once. rounded decides whether a label may be drawn, and roundBitmap is passed to
     * ImageLoader.
     */
    void setPlacemarkIcon(String urlIcon, PlacemarkMapObject marker, IconStyle iconStyle, Boolean rounded, String cost, Boolean roundBitmap, String deliveryDate) {
        // Taken now and captured by the load callback, so a late image follows the zoom at request
        // time.
        boolean isEndZoom = currentZoom >= clusterZoomThreshold;

        Object iconImage = iconCache.get(urlIcon);

        if (iconImage == null) {
            Boolean iconImageExists = iconCache.containsKey(urlIcon);

            if (!iconImageExists) {
                // mark as loading so the icon is requested only once
                iconCache.put(urlIcon, null);

                ImageLoader.loadBitmap(getContext(), urlIcon, iconWidth, iconHeight, roundBitmap, bmp -> applyLoadedIcon(marker, urlIcon, rounded, isEndZoom, cost, deliveryDate, iconStyle, (Bitmap) bmp));
            }
            return;
        }

        ImageProvider image = (ImageProvider) iconImage;

        // The label needs rounded set, zoom 13 or more and a loaded image. The taller anchor
        // applies only when a date line is present in cluster mode.
        if (rounded && isEndZoom && image != null) {
            LabelImageProvider labelImage = new LabelImageProvider(cost, true, deliveryDate, false);
            applyCompositeIcon(marker, iconStyle, labelImage, image, baseScale, clusterMode && !deliveryDate.isEmpty() ? pinAnchorWithCost : pinAnchor, true);
            return;
        }

        // Otherwise the plain icon is shown with the caller's style, which means no label below
        // zoom 13.
        if (image != null) {
            marker.setIcon(image);
            marker.setIconStyle(iconStyle);
        }
    }

    /**
     * Returns to the position saved by the last animated moveCamera call, with a 0.7 s smooth
     * animation.
     */
    public void restoreCameraPosition() {
        getMapWindow().getMap().move(savedCameraPosition, new Animation(Animation.Type.SMOOTH, 0.7f), null);
    }

    /**
     * Changes only the zoom and keeps the current target, azimuth and tilt. For example,
     * zoomCameraTo(14f, 0, 0) jumps to zoom 14 without animation.
     */
    public void zoomCameraTo(Float zoom, float duration, int type) {
        CameraPosition currCamPos = getMapWindow().getMap().getCameraPosition();
        CameraPosition finalPosition = new CameraPosition(
                currCamPos.getTarget(),
                zoom,
                currCamPos.getAzimuth(),
                currCamPos.getTilt()
        );
        moveCamera(finalPosition, duration, type);
    }
}
