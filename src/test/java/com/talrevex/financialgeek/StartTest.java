/*
 * Checks that launching MainActivity tells the core about all five proxies, in construction order,
 * and nothing else.
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {
    @Test
    public void launchHandsTheFiveProxiesToTheCore() {
        assertEquals(Arrays.asList("AppNotifProxy.JNIInit()", "AudioPlayerProxy.JNIInit()",
                "AudioRecorderProxy.JNIInit()", "VideoPlayDialogProxy.JNIInit()",
                "WebViewDialogProxy.JNIInit()"), core());
    }
}
