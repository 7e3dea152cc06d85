package jp.ne.fenbefen.beaconscanner

/**
 * Beacon(BLEデバイス)からの受信データを格納するデータクラス
 */
data class BeaconData(
        val id: Int,                // Beaconごとの固有ID
        val event_type: String,     // Beaconからの受信データ種別(short beacon event, long beacon event or timeout event)
        val uuid: String,           // Beacon情報
        val corp: Int,              // Beacon情報
        val area: Int,              // Beacon情報
        val beacon_num: Int,        // Beacon情報
        val rssi: Int,              // 受信データ: 受信電波強度
        val distance: Double,       // 受信データ: 受信電波から推測された電波源からの距離
        val start_time: Long,       // 受信データ: イベント開始時刻
        val end_time: Long          // 受信データ: イベント終了時刻
)
