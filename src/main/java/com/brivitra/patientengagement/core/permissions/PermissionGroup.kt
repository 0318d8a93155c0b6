/*
 * Maps each permission-using feature to the Android runtime permission strings it must request,
 * chosen by the device's API level each time the property is read. Callers pass a group's array to
 * a launcher or permission request. The same strings are also matched against
 * PermissionProminentDisclosure to decide which disclosure texts appear first. An empty array
 * means nothing needs asking on that API level.
 */
package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.os.Build

enum class PermissionGroup {
    STORAGE {
        // Empty from API 29 (Q) up, so no storage prompt is made there; below it, write access is
        // asked.
        override val permissions: Array<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                arrayOf()
            else
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    },
    PHONE {
        override val permissions: Array<String>
            get() = arrayOf(Manifest.permission.CALL_PHONE)
    },
    CAMERA {
        override val permissions: Array<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                arrayOf(Manifest.permission.CAMERA)
            else
                (arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    },
    VIDEO_VISIT {
        override val permissions: Array<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                (arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                )
            ) else
                (arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ))
    },
    APPROXIMATE_LOCATION {
        override val permissions: Array<String>
            get() = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    },
    LOCATION {
        override val permissions: Array<String>
            get() = (arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
    },
    BACKGROUND_LOCATION {
        override val permissions: Array<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else
                arrayOf()
    },
    APPOINTMENT_ARRIVAL_LOCATION {
        // Background location is added only on exactly API 29, not above; later levels ask for
        // fine and coarse only.
        override val permissions: Array<String>
            get() = (if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                (arrayOf(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
            else
                (arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)))
    },
    BLUETOOTH {
        override val permissions: Array<String>
            get() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT))
            else
                arrayOf(Manifest.permission.BLUETOOTH))
    };

    /**
     * Each constant overrides this with a custom getter, so the API check runs and a new array is
     * built on every read.
     */
    abstract val permissions: Array<String>
}
