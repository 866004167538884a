/*
 * Part of the rxdownload4 replacement (see Download.kt): a download of url into
 * savePath/saveFileName.
 */
package zlc.season.rxdownload4.task

class Task(val url: String, val saveFileName: String, val savePath: String)
