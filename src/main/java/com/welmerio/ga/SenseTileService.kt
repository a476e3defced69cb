package com.welmerio.ga

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** 快捷设置磁贴: 会话进行中显示为激活; 点按开始麦克风记录或停止. */
class SenseTileService : TileService() {
    override fun onStartListening() = refresh()

    override fun onClick() {
        val i = Intent(this, SenseService::class.java)
        if (SenseService.live != null) startService(i.setAction(SenseService.ACTION_STOP))
        else startForegroundService(i.putExtra("sid", "tile_${System.currentTimeMillis()}").putExtra("mic", true))
        refresh()
    }

    private fun refresh() {
        val t = qsTile ?: return
        t.state = if (SenseService.live != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.updateTile()
    }
}
