package com.ixronor.watchnav.shared

object NavPaths {
    const val TELEMETRY = "/nav/telemetry"
    const val MAP_FRAME = "/nav/map_frame"
    const val COMMAND = "/nav/command"
    const val HEARTBEAT = "/nav/heartbeat"

    const val CMD_STOP_NAV = "STOP_NAV"
    const val CMD_MUTE_VOICE = "MUTE_VOICE"
    const val CMD_UNMUTE_VOICE = "UNMUTE_VOICE"
    const val CMD_REQUEST_SYNC = "REQUEST_SYNC"

    const val EMULATOR_BRIDGE_PORT = 19890          // Cổng kết nối cho máy giả lập
    /**
     * Both Bluetooth ends must use this same UUID to find the SPP service.
     */
    const val BT_SPP_UUID = "8e4c2a10-6b9d-4c11-9f88-5566778899aa" // UUID dịch vụ Bluetooth SPP

    /**
     * 12000 ms is 12 s.
     */
    const val STALE_TIMEOUT_MS = 12000L

    // Mã loại gói tin nhị phân
    const val PACKET_TYPE_TELEMETRY: Byte = 0x01
    /**
     * One type byte per path above, from 0x01 telemetry to 0x04 heartbeat.
     */
    const val PACKET_TYPE_MAP_FRAME: Byte = 0x02
    const val PACKET_TYPE_COMMAND: Byte = 0x03
    const val PACKET_TYPE_HEARTBEAT: Byte = 0x04
}
