package com.dalvovo.innoadb.helpercore

/**
 * The wireless helper is the Android Auto service itself: the entry card, the widget and the
 * service show one state, the service's own flags.
 */
typealias WirelessHelperService = com.dalvovo.innoadb.AndroidAutoWifiService
