/*
 * Checks a license file with the de.schlichtherle license library and returns the IPs it allows.
 * The constructor loads the public key store alias, store password and store path from a classpath
 * properties resource, whose name is configured in CommonConfig. verify() first installs the
 * license file and then verifies it, each time through a fresh LicenseManager built from the same
 * createLicenseParam() settings. The license's extra field is read either as the "Omnipotent"
 * marker or as a list of IP strings. Every failure is logged and followed by System.exit(0).
 */
package com.ai.ipu.collect.server.a;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.collect.server.config.CommonConfig;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * License效验。
 */
class LicenseVerifier {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(String.class);
    private static final String OMNIPOTENT = "Omnipotent";
    /**
     * Read once when the class initializes, so CommonConfig and its properties must already load
     * without error.
     */
    private static final String VERIFY_CONF_FILE = CommonConfig.getIpuVerifyConfFile();

    private final String appName;
    private final String licensePath;

    private String publicAlias;
    private String keyStorePwd;
    private String publicStorePath;

    public LicenseVerifier(String licensePath, String appName) {
        this.licensePath = licensePath;
        this.appName = appName;
        readConf();
    }

    private void readConf() {
        Properties prop = new Properties();
        // getResourceAsStream on the class resolves a name without a leading slash relative to
        // this package.
        InputStream in = this.getClass().getResourceAsStream(VERIFY_CONF_FILE);
        try {
            prop.load(in);
        } catch (IOException e) {
            // An IOException is only logged, and the three fields below then read as null.
            LOGGER.error(e.getMessage(), e);
        }
        this.publicAlias = prop.getProperty("public.alias");
        this.keyStorePwd = prop.getProperty("key.store.pwd");
        this.publicStorePath = prop.getProperty("public.store.path");
    }

    /**
     * 效验License。
     */
    public List<String> verify() {
        // 安装证书
        install();

        List<String> ipList = null;

        try {
            // 效验证书生效
            LicenseManager licenseManager = new LicenseManager(createLicenseParam());
            LicenseContent licenseContent = licenseManager.verify();
            Object extra = licenseContent.getExtra();
            // The marker string is wrapped as a one-element list so that LicenseChecker can test
            // both cases with contains().
            if (OMNIPOTENT.equals(extra)) {
                ipList = Collections.singletonList(OMNIPOTENT);
            } else {
                // Any other extra value is cast unchecked; it is expected to hold the allowed IP
                // address strings.
                ipList = (List<String>) extra;
            }
        } catch (LicenseContentException e) {
            LOGGER.error("证书已经过期!");
            LOGGER.error(e.getMessage(), e);
            try {
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        } catch (Exception e) {
            LOGGER.error("验证证书失败!");
            LOGGER.error(e.getMessage(), e);
            try {
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        // Only reached with null if the exit call returned, so callers must treat null as failure.
        return ipList;
    }


    /**
     * 安装证书
     */
    private void install() {
        try {
            LicenseManager licenseManager = new LicenseManager(createLicenseParam());

            licenseManager.install(new File(licensePath));
        } catch (Exception e) {
            // When the error message carries this flag the full exception is logged; other install
            // failures get only the fixed message.
            String errorContentFlag = "Invalid licensing subject";
            if (e.getMessage() != null && e.getMessage().contains(errorContentFlag)) {
                String errorMessage = "非法的证书~，请联系ipu:";
                LOGGER.error(errorMessage, e);
            } else {
                LOGGER.error("非法的证书~，请联系ipu");
            }
            try {
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
    }

    private LicenseParam createLicenseParam() {
        Class<LicenseVerifier> clazz = LicenseVerifier.class;
        // The preference node is tied to this class's package, so install and verify share the
        // same stored license within one user account.
        Preferences pre = Preferences.userNodeForPackage(clazz);
        // keyStorePwd serves both as the key store password and as the cipher password for the
        // license content.
        CipherParam cipherParam = new DefaultCipherParam(keyStorePwd);
        // The key store is loaded as a resource relative to LicenseVerifier; the null key password
        // means only the public alias is read, which is enough for verifying.
        KeyStoreParam pubStoreParam = new DefaultKeyStoreParam(clazz, publicStorePath, publicAlias, keyStorePwd, null);
        return new DefaultLicenseParam(appName, pre, pubStoreParam, cipherParam);
    }
}
