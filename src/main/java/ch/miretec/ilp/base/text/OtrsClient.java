/*
 * Sends a ProblemReport as a multipart form post to the configured URL, keeps the raw reply for
 * getResponse, and turns the outcome into an integer code. The code is 0 when sending fails or the
 * status is neither 200 nor 302, 1 when the reply reports success, 2 for an empty reply, 3 for an
 * unrecognised reply, and 4 when the reply reports a wrong password or a failure.
 */
package ch.miretec.ilp.base.text;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.browser.MultipartUploader;

public class OtrsClient {

	private static Logger logger = Logger.getLogger(OtrsClient.class);
	
	private String url;
	
	private String response;
	
	private String credentials;
	
	public OtrsClient(String serviceUrl, String credentials) {
		this.setUrl(serviceUrl);
		this.credentials = credentials;
	}
	
	/**
	 * Each form field name goes with the report value in the same call, for example customer_email
	 * carries the mandant id and title carries the product code, so the names sent do not follow
	 * the getter names.
	 */
	public int sendTicket(ProblemReport problemReport) {
		int exitCode = 0; // unknown

		try {

			logger.info("Sending ticket to OTRS");
			
			MultipartUploader multipartUploader = new MultipartUploader(this.url,
					"UTF-8");
			multipartUploader.addField("credentials", credentials);
			multipartUploader.addField("customer_email", problemReport.getMandantId());
			multipartUploader.addField("customer_user_name", problemReport.getUserName());
			multipartUploader.addField("ione_agent", problemReport.getInbox());
			multipartUploader.addField("owner_id", problemReport.getRetryCount());
			multipartUploader.addField("queue_id", problemReport.getTimeout());
			// type Id
			multipartUploader.addField("type_id", "" + problemReport.getProblemType().getCode());
			// product title
			multipartUploader.addField("title", problemReport.getProductCode());
			multipartUploader.addField("subject", problemReport.getProductVersion());
			// context info
			multipartUploader.addField("keywords", problemReport.getContextInfo());
			multipartUploader.addField("auto_response", problemReport.getDescription());
			// severity
			multipartUploader.addField("priority_id", problemReport.getSeverity());
			// priority
			multipartUploader.addField("lock_id", problemReport.getPriority());
			multipartUploader.addField("service_id", problemReport.getCategory());
						
			// status
			multipartUploader.addField("state", problemReport.getStatus());
			
			// System Info
			multipartUploader.addField("deviceInfos", problemReport.getSystemInfo());
			
			// License Key
			multipartUploader.addField("description", problemReport.getLicenseKey());			
			
			// Platform
			multipartUploader.addField("platform", problemReport.getPlatform());
			
			// Installation Id
			multipartUploader.addField("userAgent", problemReport.getInstallationId());
			
			// Adding files to multipart upload
			List<File> files = problemReport.getAttachments();
			// Attachments are numbered from 1, giving the fields logFile1, logFile2 and so on.
			int idx = 0;
			for (File file : files) {
				idx++;
				multipartUploader.addFile("logFile" + idx, file);
			}

			// sending request
			this.response = multipartUploader.finish().toString();

			// Each branch below overwrites the provisional 1 set next, and an exception thrown
			// before this point, such as from finish, leaves the code at 0.
			int responseCode = multipartUploader.getResponseCode();

			// if responseCode is available, we assume to have got the reply
			exitCode = 1;

			// http return code 200 means: server has been found and send
			// response
			if (StringUtils.isEmpty(this.response)) {
				String warning = "Received empty otrs ticket send response. ReturnCode: " + responseCode
						+ ", reason: " + this.response;
				logger.warn(warning);
				exitCode = 2;
				
			} else if (responseCode == 200 || responseCode == 302) {
				// The failure markers are checked before the success marker, so a reply containing
				// both TICKET STATUS = FAIL and TICKET STATUS = OK yields 4.
				if (this.response.contains("Request Password was incorrect")
						|| this.response.contains("TICKET STATUS = FAIL")) {
					// Password wrong or ticket failed
					logger.error("Request Password was incorrect");
					exitCode = 4;

				} else {
					if (this.response.contains("TICKET STATUS = OK")) {
						exitCode = 1;
						String info = "Ticket result ok with: " + response;
						logger.info(info);
					} else {
						// unknown error
						exitCode = 3;
						String info = "Bad Result with: " + response;
						logger.info(info);
					}
					
				}
			} else {
				// Any other status, such as 500 with a non-empty reply, falls back to 0, the same
				// code a thrown exception gives.
				String error = "Could not send otrs report. ReturnCode: " + responseCode
						+ ", reason: " + this.response;
				logger.warn(error);
				exitCode = 0;
			}
			
		} catch (Exception ex) { 
			logger.error("Could not send request to http Server! Reason: "
					+ ex);
		}
		return exitCode;
	}

	/**
	 * @return the response
	 */
	public String getResponse() {
		return response;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
