/*
 * Runs a startup license check for a service. init() walks the current stack to find the class
 * that started the service and saves it through MainUtil. It then runs verifyLicense() only when
 * that class is unknown or is loaded from inside a jar. verifyLicense() reads the license path
 * from a system property, then delegates checking to LicenseVerifier with the main class's jar
 * name. It accepts either a wildcard entry or an IP list that must contain this host's address,
 * and invokes System.exit(0) on any failure.
 */
package com.ai.ipu.collect.server.a;

import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.util.MainUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

/**
 * license校验入口类
 */
public class LicenseChecker {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(String.class);
    private static final String OMNIPOTENT = "Omnipotent";
    private static final int CALLER_STACK_INDEX = 2;
    private static final String JAR_SUFFIX = ".jar!";
    private static final String LIC_PATH = "ipu.lic.path";

    private LicenseChecker() {
    }

    /**
     * 校验license证书
     *
     * @throws Exception 异常
     */
    private static void verifyLicense() throws Exception {
        // The path comes only from the -Dipu.lic.path JVM option; a missing option and a
        // nonexistent file both end the process before any verification.
        String licPath = System.getProperty(LIC_PATH);
        if (licPath == null) {
            LOGGER.error("需要指定ipu license文件,启动参数格式[-Dipu.lic.path]");
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        } else if (!(new File(licPath)).exists()) {
            LOGGER.error("ipu license文件不存在,启动参数格式[-Dipu.lic.path]");
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        } else {
            LOGGER.info("开始验证证书...");
        }
        if (MainUtil.takeMainClass() == null) {
            LOGGER.error("验证非法!");
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        }
        // The jar name of the saved main class becomes the licensing subject, so the license must
        // have been issued for that same jar name.
        String appName = JarUtil.getJarName(MainUtil.takeMainClass());
        LicenseVerifier licenseVerify = new LicenseVerifier(licPath, appName);
        // verify() returns null only after a failure it has already logged, so null here just ends
        // the process.
        List<String> ipList = licenseVerify.verify();
        if (ipList == null) {
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        } else if (ipList.contains(OMNIPOTENT)) {
            LOGGER.debug("验证证书成功!");
        } else {
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            LOGGER.debug("hostAddress：" + hostAddress);
            if (ipList.contains(hostAddress)) {
                LOGGER.debug("验证证书成功!");
            } else {
                LOGGER.debug("验证证书失败!");
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            }
        }
    }

    public static void init() throws Exception {
        //获取当前运行服务的mainClass
        Throwable ex = new Throwable();
        // Element 0 is init itself and element 1 is its direct caller, so index 2 is the caller's
        // caller; when main() calls a bootstrap method that calls init(), this is the class
        // holding main().
        StackTraceElement[] stackElements = ex.getStackTrace();
        if (stackElements != null && stackElements.length > CALLER_STACK_INDEX) {
            try {
                //保存服务启动入口主类
                MainUtil.saveMainClass(Class.forName(stackElements[CALLER_STACK_INDEX].getClassName()));
            } catch (ClassNotFoundException e) {
                LOGGER.error("服务初始化启动异常", e);
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            }
        }
        //以jar包方式运行或无法确定主类时需要校验license
        if (MainUtil.takeMainClass() == null
                || JarUtil.getJarPath(MainUtil.takeMainClass()).contains(JAR_SUFFIX)) {
            verifyLicense();
        }
    }
}
