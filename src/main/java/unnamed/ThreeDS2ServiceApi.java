package unnamed;

import android.content.Context;

import java.util.List;

/** The 3DS SDK's entry point for the app's payment code. */
public interface ThreeDS2ServiceApi {
    void initialize(Context context, ConfigParametersApi configParameters, String locale,
                    UiCustomizationApi uiCustomization, SdkLogger logger);

    SdkTransaction createTransaction(String directoryServerId, String messageVersion);

    void cleanup(Context context);

    String getSDKVersion();

    List<SdkWarning> getWarnings();
}
