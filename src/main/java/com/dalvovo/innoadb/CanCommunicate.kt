/*
 * Reports whether a telnet connection to the found HeadUnit's host succeeds.
 */
package com.dalvovo.innoadb

internal suspend fun canCommunicate(headUnit: HeadUnitIpv6Finder.Result): Boolean {
    return testHeadUnitTelnetConnection(headUnit.host)
}
