package com.dalvovo.innoadb

object Ipv4BroadcastFilter : (String) -> Boolean {
    override fun invoke(ip: String): Boolean = ip.endsWith(".255") || ip == "0.0.0.0"
}
