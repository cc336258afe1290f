package com.lenovo.leos.cloud.lcp.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.DefaultLenovoPsService;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LsfWrapperTest {
    private static final String REALM = "test.cloud.example";
    private String user = "first@example";
    private int status = 2;
    private int serverFetches;

    @After
    public void tearDown() {
        LcpConfigHub.init().setLenovoPsService(new DefaultLenovoPsService());
    }

    @Test
    public void ticketIsFetchedOnceAndAgainForAnotherUserOrWhenForced() {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService((LenovoPsService) Proxy.newProxyInstance(
                LenovoPsService.class.getClassLoader(), new Class<?>[]{LenovoPsService.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getStatus")) {
                            return status;
                        }
                        if (name.equals("getUserName")) {
                            return user;
                        }
                        if (name.equals("getST")) {
                            boolean fromServer = (Boolean) args[2];
                            if (fromServer) {
                                serverFetches++;
                                return "ST-server-" + user + "-" + serverFetches;
                            }
                            return "ST-cached-" + user;
                        }
                        return null;
                    }
                }));

        assertEquals("ST-server-first@example-1", LsfWrapper.getCachedST(REALM));
        assertEquals("ST-cached-first@example", LsfWrapper.getCachedST(REALM));
        assertEquals("ST-server-first@example-2", LsfWrapper.getST(REALM, true));

        user = "second@example";
        assertEquals("ST-server-second@example-3", LsfWrapper.getCachedST(REALM));

        status = 1; // signed out
        assertNull(LsfWrapper.getCachedST(REALM));
        status = 2;
        assertEquals("ST-server-second@example-4", LsfWrapper.getCachedST(REALM));
    }
}
