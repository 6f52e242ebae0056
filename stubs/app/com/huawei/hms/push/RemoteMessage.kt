// Stand-in for Huawei push's received message (HMS Push is not served here).
package com.huawei.hms.push

/** A received push: its data as key/value pairs. */
class RemoteMessage(val dataOfMap: Map<String, String>)
