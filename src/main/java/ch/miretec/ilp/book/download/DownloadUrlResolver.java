/*
 * Turns an issue's download URL string into a URL object. applyCourse and applyIssue are hooks
 * that return the URL unchanged here and are overridden by ExtendedDownloadUrlResolver.
 */
package ch.miretec.ilp.book.download;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Translates an ilpIssueDef.downloadUrl object into a link.
 * 
 */
public class DownloadUrlResolver {
	private static Logger log = Logger.getLogger(DownloadUrlResolver.class);

	public URL toDownloadUrl(ILPIssueDef issueDef) {
		// A null issue or a null or empty string gives null; a malformed string is logged below
		// and also gives null.
		if (issueDef == null || issueDef.getDownloadUrl() == null || issueDef.getDownloadUrl().length() == 0) {
			return null;
		}
		URL downloadUrl;
		try {
			downloadUrl = new URL(issueDef.getDownloadUrl());
		} catch (MalformedURLException e) {
			log.warn("Invalid url for downloading an issue: " + TextUtils.stripQuery(e.getLocalizedMessage()));
			return null;
		}
		return downloadUrl;
	}

	public URL applyCourse(URL url, ILPCourseDef courseDef) {
		return url;
	}

	public URL applyIssue(URL url, ILPIssueDef issueDef) {
		return url;
	}

}
