// Stand-in for the sign-in SDK: its log, written to android.util.Log under the tag "Clerk".
package com.dradalin.api.log

import android.util.Log

object ClerkLog {
    private const val TAG = "Clerk"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
