/*
 * Wraps the SDK run mode in a Parcelable whose equality, hash and text form all come from runMode
 * alone. It is written to a parcel as the enum constant's name and rebuilt with valueOf. Both the
 * writing and the reading side must therefore share the same RunMode constants.
 */
package ru.tinkoff.acquiring.sdk

import android.os.Parcel
import android.os.Parcelable
import unnamed.RunMode

/**
 * Контекст запуска SDK
 *
 * @property runMode Режим запуска SDK
 */
class AcquiringSdkContext(
    var runMode: RunMode = RunMode.UNDEFINED
) : Parcelable {

    /**
     * Two contexts are equal exactly when their run modes match, which agrees with hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AcquiringSdkContext) return false

        return runMode == other.runMode
    }

    override fun hashCode(): Int {
        return runMode.hashCode()
    }

    override fun toString(): String {
        return "AcquiringSdkContext(runMode=$runMode)"
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so no content flags are set.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the name is written, so createFromParcel reads exactly one string back.
        parcel.writeString(runMode.name)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AcquiringSdkContext> = object : Parcelable.Creator<AcquiringSdkContext> {

            override fun createFromParcel(parcel: Parcel): AcquiringSdkContext {
                // A null string fails at !!, and a name with no matching RunMode constant makes
                // valueOf throw.
                return AcquiringSdkContext(runMode = RunMode.valueOf(parcel.readString()!!))
            }

            override fun newArray(size: Int): Array<AcquiringSdkContext?> = arrayOfNulls(size)
        }
    }
}
