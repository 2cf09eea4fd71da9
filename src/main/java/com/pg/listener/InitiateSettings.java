/*
 * Loads the gateway's configuration into PCHelperConstant's static settings.
 * initiateComponentProperty delegates to a private loader. The loader reads componentName from a
 * classpath properties file and fetches that component's property map and the cloud property
 * element through ComponentSettingService. It then copies each known key into a matching setter
 * and takes the job config from JobConfigService. Both services arrive through setters and must be
 * set before initiateComponentProperty runs; otherwise the resulting NullPointerException reaches
 * the catch block and comes out as IllegalStateException. Keys missing from the map leave the
 * matching static value as it was.
 */
package com.pg.listener;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/*
 * This is the initial configuration loader for paracloud props
 */
public class InitiateSettings {

	private static Logger logger = LoggerFactory.getLogger(InitiateSettings.class);

	/**
	 * Set through setComponentSettingService; used for both the component record and the cloud
	 * property element lookups.
	 */
	private ComponentSettingService componentSettingService;
	/**
	 * Set through setJobConfigService and, unlike componentSettingService, has no getter; it is
	 * queried only at the end of loading.
	 */
	private JobConfigService jobConfigService;

	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	public void setComponentSettingService(ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

	public void setJobConfigService(JobConfigService jobConfigService) {
		this.jobConfigService = jobConfigService;
	}

	/**
	 * Each call reads everything again and overwrites the static settings it touches. A key that
	 * is no longer present keeps the value from the earlier call.
	 */
	public void initiateComponentProperty() {
		initiatePropertiesFromDB();
	}

	/**
	 * Reads componentName from the classpath file privacygateway.properties, loads that
	 * component's record and the cloud property element for id 1, and copies the values into
	 * PCHelperConstant's static settings. A failure is rethrown, so that the context does not
	 * start without its settings.
	 */
	private void initiatePropertiesFromDB() {
		logger.debug("Inside InitiateSettings1");
		Properties props = null;
		try {
			Resource resource = new ClassPathResource("privacygateway.properties");
			// A missing classpath file makes loadProperties throw. If componentName is absent,
			// getProperty returns null and that null is what the lookup receives.
			props = PropertiesLoaderUtils.loadProperties(resource);
			// The literal 1 is passed to all three service lookups in this method.
			Components components = componentSettingService.getComponents(props.getProperty("componentName"), 1);
			// components is used without a null check, so a null record becomes a
			// NullPointerException handled by the catch block.
			logger.debug("getting components properties from db of" + components.getComponentName());
			Map<String, String> componentProperties = components.getComponentsProperties();

			// Get the cloud Property Element, falling back to default values
			CloudPropertyElement cloudPropertyElement = componentSettingService.getCloudPropertyElement(1);
			// Only a null element is replaced. The default is built locally and is not passed back
			// to the service here.
			if (cloudPropertyElement == null) {
				logger.debug("cloud property element is null at the first time so setting default values");
				cloudPropertyElement = new CloudPropertyElement();
				setDefaultValuesToCloudPropertyElement(cloudPropertyElement);
				logger.debug("Cloud property element vlaue adfsurl>>" + cloudPropertyElement.getAdfsUrl());
			}

			// These three settings are written whatever the map holds. The component name comes
			// from the properties file, while the job config lookup below uses
			// components.getComponentName().
			PCHelperConstant.setComponentName(props.getProperty("componentName"));
			PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
			// String.valueOf gives the flag's text form; for example, the default false becomes
			// "false".
			PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));

			logger.debug(PCHelperConstant.getComponentName() + "...Paracloud path----" + PCHelperConstant.getPropertyFileValueParacloudMountPoint());

			// Every map-derived setting follows this pattern: it is copied only when its key
			// exists, and the value goes in as the stored string with no parsing. For example,
			// noOfJobThreads "8" reaches setJobThreadLimit as "8". A key present with a null value
			// writes null.
			if (componentProperties.containsKey("encryptionEnabled")) {
				PCHelperConstant.setPropertyFileValueEncryptionEnabled(componentProperties.get("encryptionEnabled"));
			}
			if (componentProperties.containsKey("ftpHost")) {
				PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
			}

			if (componentProperties.containsKey("syncUploadPath")) {
				PCHelperConstant.setPropertyFileValueSyncUploadPath(componentProperties.get("syncUploadPath"));
			}
			if (componentProperties.containsKey("syncFtpEnabled")) {
				PCHelperConstant.setPropertyFileValueSyncFtpEnabled(componentProperties.get("syncFtpEnabled"));
			}

			if (componentProperties.containsKey("localStorageEnabled")) {
				PCHelperConstant.setPropertyFileValueLocalStorageEnabled(componentProperties.get("localStorageEnabled"));
			}

			if (componentProperties.containsKey("ftpUser")) {
				PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
			}

			if (componentProperties.containsKey("ftpPwd")) {
				PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
			}

			if (componentProperties.containsKey("odbFrequencyCallValue")) {
				PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
			}

			if (componentProperties.containsKey("queryLimit")) {
				PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
			}

			if (componentProperties.containsKey("proxyPassword")) {
				PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
			}

			if (componentProperties.containsKey("paracloudUrl")) {
				PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties.get("paracloudUrl"));
			}

			if (componentProperties.containsKey("localdbhost")) {
				PCHelperConstant.setPropertyFileValueForLocalDBUrl(componentProperties.get("localdbhost"));
			}

			if (componentProperties.containsKey("gatewayName")) {
				PCHelperConstant.setPropertyFileValueGatewayname(componentProperties.get("gatewayName"));
			}

			if (componentProperties.containsKey("odbUserAgentVal")) {
				PCHelperConstant.setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
			}

			if (componentProperties.containsKey("odbRetryFolderVal")) {
				PCHelperConstant.setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
			}

			if (componentProperties.containsKey("bkpColQueryRequired")) {
				PCHelperConstant.setBackupCollectionQueryRequired(componentProperties.get("bkpColQueryRequired"));
			}

			if (componentProperties.containsKey("chunkColQueryRequired")) {
				PCHelperConstant.setChunkCollectionQueryRequired(componentProperties.get("chunkColQueryRequired"));
			}

			if (componentProperties.containsKey("chunkTotalBuckets")) {
				PCHelperConstant.setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
			}

			// The map key text, not the setter name, is what has to match the stored property
			// name.
			if (componentProperties.containsKey("updateGatewayWhenChunkNotFound")) {
				PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(componentProperties.get("updateGatewayWhenChunkNotFound"));
			}

			if (componentProperties.containsKey("deleteBkpTblWhenChnkNotFound")) {
				PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(componentProperties.get("deleteBkpTblWhenChnkNotFound"));
			}
			if (componentProperties.containsKey("noOfJobThreads")) {
				PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
			}

			if (componentProperties.containsKey("chunkUpdateMaxRetry")) {
				PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
			}

			if (componentProperties.containsKey("proxyHost")) {
				PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
			}

			if (componentProperties.containsKey("proxyPort")) {
				PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
			}

			if (componentProperties.containsKey("proxyUserName")) {
				PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
			}

			if (componentProperties.containsKey("pgOverloadLimit")) {
				PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
			}

			if (componentProperties.containsKey("pgOverLoadInactivityPeriod")) {
				PCHelperConstant.setPGOverLoadInactivityPeriod(componentProperties.get("pgOverLoadInactivityPeriod"));
			}

			// Matching is exact on the key text "resoreQueryLimit", so a property stored under
			// another spelling leaves the restore query limit unchanged.
			if (componentProperties.containsKey("resoreQueryLimit")) {
				PCHelperConstant.setRestoreQueryLimit(componentProperties.get("resoreQueryLimit"));
			}

			if (componentProperties.containsKey("stopJobsEnabled")) {
				PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
			}
			
			if (componentProperties.containsKey("noOfThreads")) {
				PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
			}
			if (componentProperties.containsKey("ftpPort")) {
				PCHelperConstant.setSyncFtpPortProperty(componentProperties.get("ftpPort"));
			}
			if (componentProperties.containsKey("googleDriveRootUrl")) {
				PCHelperConstant.setGoogleDriveRootUrl(componentProperties.get("googleDriveRootUrl"));
			}
			if (componentProperties.containsKey("googleTokenUrl")) {
				PCHelperConstant.setGoogleTokenUrl(componentProperties.get("googleTokenUrl"));
			}

			if (componentProperties.containsKey("graphServiceRoot")) {
				PCHelperConstant.setGraphServiceRoot(componentProperties.get("graphServiceRoot"));
			}

			if (componentProperties.containsKey("liveApiUrl")) {
				PCHelperConstant.setLiveApiUrl(componentProperties.get("liveApiUrl"));
			}

			// The lookup runs twice with the same arguments, once for the null test and once for
			// the value. A null result leaves any earlier job config in place.
			if (jobConfigService.getJobConfigByServerName(1, components.getComponentName()) != null) {
				PCHelperConstant.setJobConfig(jobConfigService.getJobConfigByServerName(1, components.getComponentName()));
			}
			logger.debug("Job Thread Limit" + PCHelperConstant.getJobThreadLimit());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("  ********************EXCEPTION while trying to load " + e.getMessage());
			throw new IllegalStateException("The gateway's settings could not be loaded", e);
		}

	}

	/**
	 * Only the mount path and the SSL flag are set. With "/mnt/", the version file read by
	 * BluKryptListener resolves to /mnt/installed_version.
	 */
	private void setDefaultValuesToCloudPropertyElement(CloudPropertyElement cloudProperty) {
		cloudProperty.setMntParacloudPath("/mnt/");
		cloudProperty.setSslAuthEnabled(false);
	}

}
