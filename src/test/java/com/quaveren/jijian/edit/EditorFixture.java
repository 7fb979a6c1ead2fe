package com.quaveren.jijian.edit;

import com.quaveren.jijian.StandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

/** Shared fixture of the clip tool tests: media in a temporary folder, the editor opened on it and closed after each test. */
public abstract class EditorFixture {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<EditActivity> controller;

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The editor opened on the given files (ClipToolsTest.open). */
    EditActivity launch(String... paths) {
        controller = ClipToolsTest.open(paths);
        return controller.get();
    }
}
