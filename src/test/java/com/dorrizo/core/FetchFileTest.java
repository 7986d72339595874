/*
 * Checks that scene files are looked up by base name in the folder named by the scene.folder
 * system property, with ".ejs" added. It also checks that their lines are joined with no
 * separator, that a changed file is read again, and that missing names and names outside the
 * folder give the same not-found error.
 */
package com.dorrizo.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FetchFileTest {
    @TempDir static Path dir;
    static JtmFetchFile fetch;

    @BeforeAll
    static void sceneFolder() throws Exception {
        Files.createDirectory(dir.resolve("scenes"));
        // Set before the fetcher is built, so the folder is in place whenever the fetcher reads
        // it; the trailing slash is part of the value.
        System.setProperty("scene.folder", dir.resolve("scenes") + "/");
        fetch = new JtmFetchFile();
    }

    @Test
    void fetchAddsTheSuffixJoinsLinesAndRereadsAChangedFile() throws Exception {
        File f = dir.resolve("scenes/login.ejs").toFile();
        Files.writeString(f.toPath(), "one\ntwo\n");
        assertTrue(fetch.fileExist("login"));
        assertTrue(fetch.fetchFile("login"));
        assertEquals("onetwo", fetch.getContent());

        long before = f.lastModified();
        Files.writeString(f.toPath(), "three");
        // Moves the modification time two seconds ahead so the file counts as changed even if both
        // writes fall in the same timestamp tick.
        f.setLastModified(before + 2000);
        assertTrue(fetch.fetchFile("login"));
        assertEquals("three", fetch.getContent());
    }

    @Test
    void missingFilesAndNamesOutsideTheFolderAreRefused() throws Exception {
        assertFalse(fetch.fetchFile("nosuch"));
        assertEquals("Error: 11 File not found", fetch.getErrMsg());
        assertFalse(fetch.isOk());

        Files.writeString(dir.resolve("secret.ejs"), "secret");
        // "../secret.ejs" names a real file just above the folder, so a false here shows such
        // names are refused, not merely absent; the content is also reset to empty.
        assertFalse(fetch.fileExist("../secret.ejs"));
        assertFalse(fetch.fetchFile("../secret.ejs"));
        assertEquals("", fetch.getContent());
        assertEquals("Error: 11 File not found", fetch.getErrMsg());
    }
}
