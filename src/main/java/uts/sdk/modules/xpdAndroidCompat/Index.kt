/*
 * Android helpers for app updates and store pages. They report which packages installed the app
 * and decide whether this build may install downloaded update APKs. They also check a downloaded
 * APK against the running package and a version code, and open a store listing. Each helper gets
 * the context or activity from UTSAndroid and returns an empty or false result when it is missing.
 * Any thrown error also turns into that same result. The method register calls the val function
 * wrappers.
 */
package uts.sdk.modules.xpdAndroidCompat

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

val INSTALL_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES"

// Manifest meta-data flag marking builds that may install downloaded update APKs
val WEBSITE_UPDATE_MARKER = "com.norvinia.renting.WEBSITE_APK_UPDATES"

val getAndroidAuthBuildTarget = fun (): String {
	return "GYSDK 3.2.5.0 / GTC 3.3.4.0"
}

@Suppress("DEPRECATION")
fun getLegacyInstaller(manager: PackageManager, packageName: String): String {
	return manager.getInstallerPackageName(packageName) ?: ""
}

val getAndroidInstallSources = fun (): UTSArray<String> {
	// From API 30 on, this returns two entries, initiating then installing package, each empty
	// when unknown. Older devices get one entry from the deprecated installer query.
	val context = UTSAndroid.getAppContext() ?: return UTSArray()
	try {
		val manager = context.packageManager
		val name = context.packageName
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			val info = manager.getInstallSourceInfo(name)
			return _uA(info.initiatingPackageName ?: "", info.installingPackageName ?: "")
		}
		return _uA(getLegacyInstaller(manager, name))
	} catch (e: Throwable) {
		return UTSArray()
	}
}

fun websiteUpdateBuild(): Boolean {
	val context = UTSAndroid.getAppContext() ?: return false
	try {
		val manager = context.packageManager
		val name = context.packageName
		val appInfo = manager.getApplicationInfo(name, PackageManager.GET_META_DATA)
		// Both checks must pass: the manifest flag must be true and the install-packages
		// permission must be requested. A missing metaData bundle counts as false.
		if (appInfo.metaData?.getBoolean(WEBSITE_UPDATE_MARKER, false) != true) {
			return false
		}
		val packageInfo = manager.getPackageInfo(name, PackageManager.GET_PERMISSIONS)
		return packageInfo.requestedPermissions?.contains(INSTALL_PERMISSION) == true
	} catch (e: Throwable) {
		return false
	}
}

val isAndroidWebsiteUpdateBuild = fun (): Boolean {
	return websiteUpdateBuild()
}

fun matchesUpdateArchive(filePath: String, versionCode: Number): Boolean {
	val context = UTSAndroid.getAppContext() ?: return false
	try {
		// Relative paths are resolved to absolute before the archive is read. The version code is
		// compared after toInt, so 12.7 matches an APK with versionCode 12.
		val archivePath = UTSAndroid.convert2AbsFullPath(filePath)
		@Suppress("DEPRECATION")
		val archiveInfo = context.packageManager.getPackageArchiveInfo(archivePath, 0)
		return archiveInfo != null &&
			archiveInfo.packageName == context.packageName &&
			archiveInfo.versionCode == versionCode.toInt()
	} catch (e: Throwable) {
		return false
	}
}

val isAndroidUpdateArchive = fun (
	path: String,
	versionCode: Number
): Boolean {
	return matchesUpdateArchive(path, versionCode)
}

val openAndroidStoreListing = fun (
	httpsUrl: String,
	packageCandidates: UTSArray<String>
): Boolean {
	val activity = UTSAndroid.getUniActivity() ?: return false
	// The market URI always uses this app's own package name, whatever the https link points to.
	val urls = _uA(
		httpsUrl,
		"market://details?id=${activity.packageName}"
	)
	// Try every URL with every candidate store app; the first one that opens wins
	for (packageName in packageCandidates) {
		// With candidates [a, b], the order tried is a+https, a+market, b+https, b+market. An
		// empty candidate list returns false without trying anything.
		for (url in urls) {
			try {
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				intent.setPackage(packageName)
				activity.startActivity(intent)
				return true
			} catch (e: Throwable) {
				continue
			}
		}
	}
	return false
}
