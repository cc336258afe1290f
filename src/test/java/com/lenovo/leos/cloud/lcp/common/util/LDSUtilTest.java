package com.lenovo.leos.cloud.lcp.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.DefaultLenovoPsService;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LDSUtilTest {

    @After
    public void tearDown() {
        LcpConfigHub.init().setLenovoPsService(new DefaultLenovoPsService());
    }

    @Test
    public void serversComeFromTheDirectoryElseTheModuleDefault() {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        // the default sign-in service knows no addresses
        assertArrayEquals(new String[]{"https://api.sync.example/pimapi/"}, LDSUtil.getContactServer());
        assertEquals("https://pimapi.example/smsapi/", LDSUtil.getSmsServer());

        LcpConfigHub.init().setLenovoPsService((LenovoPsService) Proxy.newProxyInstance(
                LenovoPsService.class.getClassLoader(), new Class<?>[]{LenovoPsService.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getServerAddresses") && "rpms001".equals(args[0])) {
                            return new String[]{"https://sms1.example/smsapi/", "https://sms2.example/smsapi/"};
                        }
                        return method.getReturnType() == String[].class ? new String[0] : null;
                    }
                }));
        assertEquals("https://sms1.example/smsapi/", LDSUtil.getSmsServer());
        assertArrayEquals(new String[]{"https://sms1.example/smsapi/", "https://sms2.example/smsapi/"},
                LDSUtil.getCalllogServer());
        // an empty answer falls back to the module's address
        assertArrayEquals(new String[]{"https://api.sync.example/photoapi/"}, LDSUtil.getPhotoServer());
    }
}
