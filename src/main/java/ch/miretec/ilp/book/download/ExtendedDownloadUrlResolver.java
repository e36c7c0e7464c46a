package ch.miretec.ilp.book.download;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.AssetService;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExtendedDownloadUrlResolver extends DownloadUrlResolver {
	private static Logger log = Logger.getLogger(ExtendedDownloadUrlResolver.class);

	@Override
	public URL applyCourse(URL url, ILPCourseDef courseDef) {
		return buildUrl(url, courseDef.getSku(), AppContext.getInstance().getSecondaryColorSchemeSet());
	}

	@Override
	public URL applyIssue(URL url, ILPIssueDef issueDef) {
		String sku = issueDef.getSku();
		// An issue without its own SKU uses its course's SKU, so licences are then looked up at
		// course level.
		if (sku == null || sku.length() == 0) {
			sku = issueDef.getCourse().getSku();
		}
		LicenseManager catalog = BookSession.getInstance().getCatalog();
		AssetService assetPackageService = AppContext.getInstance().getSecondaryColorSchemeSet();
		String userName = catalog.getLicenseUserId(sku);
		AuthenticationService authService = catalog.getAuthenticationService(sku);
		assetPackageService.login(userName, authService.getLicenseCode(), authService);
		return buildUrl(url, sku, assetPackageService);
	}

	protected URL buildUrl(URL url, String sku, AssetService assetPackageService) {
		LicenseManager catalog = BookSession.getInstance().getCatalog();
		// The licence code, user id and service all come from the catalog by the same SKU.
		// Whatever they hold is passed to buildDownloadUrl along with the base URL's text.
		String licenseCode = catalog.getLicenseCode(sku);
		String userName = catalog.getLicenseUserId(sku);
		AuthenticationService authService = catalog.getAuthenticationService(sku);
		if (authService == null) {
			// fall back to the user's configured service, or the local one
			if (StringUtils.isNotEmpty(userName)) {
				authService = AuthSettings.getInstance().findCredentialsByName(userName).getService();
			} else {
				authService = AuthSettings.getInstance().getLocalService();
			}
		}
		return assetPackageService.buildDownloadUrl(url.toString(), licenseCode, userName, sku, authService);
	}

	@Override
	public URL toDownloadUrl(ILPIssueDef issueDef) {
		return ResourceDownloader.getInstance().getIssueDownloadUrl(issueDef);
	}
}
