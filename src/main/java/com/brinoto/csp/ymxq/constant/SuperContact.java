/*
 * Integer codes classifying uploaded and downloaded files; the upload and download codes reuse the
 * same values 1 and 2.
 */
package com.brinoto.csp.ymxq.constant;

public class SuperContact {

	// 上传文件的类型详情
	/** 网站详情=1 */
	public static int UPFILETYPE_WEBDETIAL = 1;
	/** 自定义内容类型=2 */
	public static int UPFILETYPE_CUSTOM = 2;

	// 下载文件的类型详情
	/** 网站详情=1 */
	public static int DOWNFILETYPE_WEBDETIAL = 1;
	/** 系统项类型=2 */
	public static int DOWNFILETYPE_SYSTEMDETIAL = 2;

}
