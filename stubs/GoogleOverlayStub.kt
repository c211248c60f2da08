// Stand-in for the Google app's overlay service (com.google.android.googlequicksearchbox),
// another program: a Binder that answers each call with its code and its text turned round.
package app.tormezo.companion

import android.os.Binder
import android.os.Parcel

class GoogleOverlayStub : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        reply?.writeString("$code:${data.readString().orEmpty().reversed()}")
        return true
    }
}
