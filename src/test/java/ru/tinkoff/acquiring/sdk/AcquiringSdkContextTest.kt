package ru.tinkoff.acquiring.sdk

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcquiringSdkContextTest {

    @Test
    fun travelsThroughAParcel() {
        val parcel = Parcel.obtain()
        AcquiringSdkContext().writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(AcquiringSdkContext(), AcquiringSdkContext.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
