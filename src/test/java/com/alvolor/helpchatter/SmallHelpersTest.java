package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SmallHelpersTest {

    @Test
    public void errorCode2008IsFoundAnywhereInTheCauseChain() {
        IOException wrapped = new IOException(new RuntimeException(new ErrorCodeException("quota", 2008)));
        assertTrue(ErrorCodeException.hasErrorCode2008(wrapped));
        assertFalse(ErrorCodeException.hasErrorCode2008(new ErrorCodeException(2007)));
        assertFalse(ErrorCodeException.hasErrorCode2008(null));
    }

    @Test
    public void proxyDelegatesAndRethrowsTheTargetsOwnException() throws Exception {
        Callable<String> target = () -> "done";
        Callable<?> ok = ProxyUtils.newProxy(Callable.class, ProxyUtils.createHandler(target));
        assertEquals("done", ok.call());
        Callable<String> throwing = () -> {
            throw new IOException("boom");
        };
        try {
            ProxyUtils.newProxy(Callable.class, ProxyUtils.createHandler(throwing)).call();
            fail();
        } catch (IOException e) {
            assertEquals("boom", e.getMessage());
        }
        assertNull(ProxyUtils.newProxy(Callable.class, ProxyUtils.createHandler(null)));
    }
}
