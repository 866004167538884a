/*
 * Forwards applet lifecycle, page, crash, access, monitoring, click and custom-data report events
 * to a server interface reached through the applet's home activity. Each report method looks up
 * the activity registered under the applet id, resolves a non-blank app id, and checks that the
 * applet is a "release" type that AppletStateChecker does not exclude. Only then does it call the
 * matching record method inside invokeAidlServerApi, using the activity's mFinAppInfo values as
 * fallbacks through valueOrDefault. The storage and callback members of ReportEventSink do nothing
 * here, so an event that fails any guard is dropped with no queue or retry. The activity must
 * already be in AppletActivityRegistry when a report is made, because every call reads the
 * registry afresh.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.common.utils.valueOrDefault
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.AppletActivityRegistry
import com.syvonix.lib.applet.main.AppletStateChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

/**
 * Implements ReportEventSink without any fields, so instances hold no state. Every report call
 * depends only on its arguments and on what AppletActivityRegistry and the activity's mFinAppInfo
 * hold at that moment. No call ever sees anything an earlier call did.
 */
internal class ReportEventDispatcher : ReportEventSink {

    /**
     * Accepts any Callback subtype but keeps no reference to it, so a registered callback is never
     * invoked by this sink.
     */
    override fun <T : ReportEventSink.Callback> registerCallback(callback: T) {
        // not support
    }

    /**
     * Always returns null, whatever apiServer and pageSize are. Callers must treat null as "no
     * stored events"; an empty list is never returned.
     */
    override fun queryReportEvents(
        apiServer: String,
        pageSize: Int
    ): List<ReportEvent>? {
        // not support
        return null
    }

    /**
     * Discards the given events without reading them. Nothing is persisted, so a later
     * queryReportEvents call still returns null.
     */
    override fun saveReportEvents(
        apiServer: String,
        events: List<ReportEvent>
    ) {
        // not support
    }

    override fun reportAppletShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        extData: ExtDataEventInfo
    ) {
        // The cast targets a nullable type, so a missing activity yields null and the elvis return
        // drops the event silently. A non-null activity of another class would throw
        // ClassCastException rather than return. The lookup uses the raw appletId, before the
        // fallback below.
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        // An empty or whitespace-only appletId falls back to the id from mFinAppInfo. For example,
        // appletId "  " with getAppId() returning "a1" gives appId "a1", while "b2" stays "b2".
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        // This is checked again because the fallback from getAppId() may itself be blank or a
        // platform null. In that case nothing is reported and no error is raised.
        if (appId.isNullOrBlank()) {
            return
        }
        // An event is reported only when appType equals exactly "release" (case-sensitive) and
        // AppletStateChecker does not ask to skip it. Any other appType drops the event with no
        // log.
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            // The block receives the server interface as it. The string names the call for
            // invokeAidlServerApi and matches the record method invoked inside the block.
            homeActivity.invokeAidlServerApi("recordAppletShowEvent") {
                try {
                    // Each shared field takes the caller's value through valueOrDefault, with the
                    // activity's value as fallback and a null fallback turned into an empty
                    // string. A negative sequence selects finAppInfo.sequence: -1 with an activity
                    // sequence of 7 sends 7, while 0 or 3 are sent unchanged. The gray flag is
                    // always read from finAppInfo, and the isGrayVersion parameter is not used.
                    it.recordAppletShowEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    // Any Exception from the record call is printed and swallowed, so the failure
                    // never reaches the caller of reportAppletShow and the event is lost.
                    e.printStackTrace()
                }
                // The block yields null because the report methods return Unit and use no result
                // from the record call.
                return@invokeAidlServerApi null
            }
        }
    }

    override fun reportAppletLaunch(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        extData: ExtDataEventInfo
    ) {
        // This method uses the same activity lookup, id fallback and release check as
        // reportAppletShow. Each report method repeats these steps inline, so a change to the
        // guard or fallback rules must be made in every one of them.
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAppletLaunchEvent") {
                try {
                    // Argument order and fallbacks match the show event exactly, with timestamp
                    // and extData passed through as given. Only the record method differs.
                    it.recordAppletLaunchEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    // A failed launch report is only printed; the caller cannot tell whether the
                    // event was recorded.
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    override fun reportAppletHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        extData: ExtDataEventInfo
    ) {
        // This method uses the same guards as the other lifecycle events. If the activity has
        // already left the registry when the hide is reported, the event is dropped at this
        // lookup.
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAppletHideEvent") {
                try {
                    // The hide event carries the same fields in the same order as show and launch.
                    // A negative sequence again resolves to the activity's own sequence.
                    it.recordAppletHideEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * Share events follow the show-event pattern. extData is forwarded untouched and is not merged
     * with anything from mFinAppInfo.
     */
    override fun reportAppletShare(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        extData: ExtDataEventInfo
    ) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAppletShareEvent") {
                try {
                    // Only the seven shared fields are resolved against mFinAppInfo. timestamp and
                    // extData go through exactly as received.
                    it.recordAppletShareEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * This method takes no extData. Its event-specific values desc, duration, startType and path
     * are appended after timestamp.
     */
    override fun reportAppletStart(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, desc: String, duration: Long, startType: String, path: String) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAppletStartEvent") {
                try {
                    // desc, duration, startType and path are forwarded raw with no fallback or
                    // validation. For example, a duration of 0 or an empty path reaches the server
                    // unchanged.
                    it.recordAppletStartEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        desc,
                        duration,
                        startType,
                        path
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * desc comes before timestamp in this signature, and the record call keeps that same order.
     */
    override fun reportAppletStartFail(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, desc: String, timestamp: Long) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAppletStartFailEvent") {
                try {
                    // Only the shared fields receive fallbacks. desc is passed as given, even when
                    // empty.
                    it.recordAppletStartFailEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        desc,
                        timestamp
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * openTimeMs and durationMs are forwarded exactly as received; no duration is derived here.
     * For example, openTimeMs 1000 and durationMs 500 reach the server as 1000 and 500.
     */
    override fun reportAppletClose(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, openTimeMs: Long, durationMs: Long, path: String) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAppletCloseEvent") {
                try {
                    // path is the last argument, after the two millisecond values. The shared
                    // fields resolve as in the other report methods.
                    it.recordAppletCloseEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        openTimeMs,
                        durationMs,
                        path
                    )
                } catch (e: Exception) {
                    // A swallowed exception here means the close event is lost; nothing is
                    // retried.
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * This method has the same shape as reportAppletStartFail: desc precedes timestamp and there
     * is no extData.
     */
    override fun reportSandboxCrash(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, desc: String, timestamp: Long) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordSandboxCrashEvent") {
                try {
                    // desc is passed unchanged. The negative-sequence rule still applies, so a
                    // crash reported with sequence -1 carries the activity's sequence.
                    it.recordSandboxCrashEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        desc,
                        timestamp
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * pageId and pagePath are placed between the shared fields and timestamp. extData comes last.
     */
    override fun reportPageShow(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long, extData: ExtDataEventInfo) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordPageShowEvent") {
                try {
                    // Page identity is forwarded raw. Only appletVersion, frameworkVersion,
                    // organId, apiUrl and a negative sequence are replaced from mFinAppInfo.
                    it.recordPageShowEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        pageId,
                        pagePath,
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * This method mirrors reportPageShow argument for argument. Only the named server call and
     * record method differ.
     */
    override fun reportPageHide(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long, extData: ExtDataEventInfo) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordPageHideEvent") {
                try {
                    // pageId and pagePath are not checked against the values sent by
                    // reportPageShow; each event is forwarded on its own.
                    it.recordPageHideEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        pageId,
                        pagePath,
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * url and desc describe the access failure and are forwarded unchanged, followed by timestamp.
     */
    override fun reportAccessException(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, url: String, desc: String, timestamp: Long) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordAccessExceptionEvent") {
                try {
                    // Shared fields resolve as elsewhere. A blank apiUrl argument is passed to
                    // valueOrDefault with finStoreConfig's apiServer as the fallback, or an empty
                    // string when finStoreConfig is null.
                    it.recordAccessExceptionEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        url,
                        desc,
                        timestamp
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * eventType, eventName and payload are opaque strings here. They are forwarded as given, after
     * the shared fields and timestamp.
     */
    override fun reportApmMonitor(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, eventType: String, eventName: String, timestamp: Long, payload: String) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordApmMonitorEvent") {
                try {
                    // The frameworkVersion fallback here is finAppInfo.frameworkVersion with no
                    // elvis default, unlike the other report methods.
                    it.recordApmMonitorEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        eventType,
                        eventName,
                        timestamp,
                        payload
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * Click events carry only the shared fields, timestamp and extData, so they follow the same
     * argument layout as reportAppletShow.
     */
    override fun reportElementClick(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, extData: ExtDataEventInfo) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordElementClickEvent") {
                try {
                    // extData is the only source of click detail. This method adds nothing about
                    // the clicked element beyond what the caller put in it.
                    it.recordElementClickEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        extData
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    /**
     * customData is appended after extData and forwarded as an unparsed string.
     */
    override fun reportCustomData(appletId: String, appletVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long, extData: ExtDataEventInfo, customData: String) {
        val homeActivity = AppletActivityRegistry.AppletManager.getActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = homeActivity.mFinAppInfo
        val appId: String = appletId.takeIf { it.isNotBlank() } ?: finAppInfo.getAppId()
        if (appId.isNullOrBlank()) {
            return
        }
        if (finAppInfo.appType == "release" && !AppletStateChecker.shouldSkipReport(finAppInfo)) {
            homeActivity.invokeAidlServerApi("recordCustomDataEvent") {
                try {
                    // customData is not validated or size-checked before the call, so whatever the
                    // caller supplies is what the server receives.
                    it.recordCustomDataEvent(
                        appId,
                        appletVersion.valueOrDefault(finAppInfo.appVersion ?: ""),
                        if (sequence < 0) finAppInfo.sequence else sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion.valueOrDefault(finAppInfo.frameworkVersion ?: ""),
                        organId.valueOrDefault(finAppInfo.groupId ?: ""),
                        apiUrl.valueOrDefault(finAppInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        extData,
                        customData
                    )
                } catch (e: Exception) {
                    // An exception from the custom-data call is printed like the others and does
                    // not stop the caller.
                    e.printStackTrace()
                }
                return@invokeAidlServerApi null
            }
        }
    }

    companion object {
    }
}
