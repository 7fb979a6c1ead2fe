package com.quaveren.jijian.edit;

import com.quaveren.jijian.StandIn;

import org.junit.After;
import org.junit.BeforeClass;

/** Shared fixture of the tests that drive the editor through TextRig: the stand-in server, and the editor closed after each test. */
public abstract class TextRigFixture {
    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @After
    public void close() {
        TextRig.finish();
    }
}
