package com.jaldavio.lovegarden

import android.app.Application
import com.github.gzuliyujiang.oaid.DeviceID

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DeviceID.register(this)
    }
}
