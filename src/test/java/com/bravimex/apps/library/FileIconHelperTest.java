package com.bravimex.apps.library;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File icons. */
@RunWith(RobolectricTestRunner.class)
public class FileIconHelperTest {

    private final FileIconHelper icons = new FileIconHelper();

    @Test
    public void extensionsMapToTheirIcons() {
        // Keys are bare extensions, and many of them share a group icon.
        assertEquals(R.drawable.logo_file_type_pdf, icons.getIconResource("pdf"));
        assertEquals(R.drawable.logo_file_type_document, icons.getIconResource("docx"));
        assertEquals(R.drawable.logo_file_type_video, icons.getIconResource("mp4"));
        assertEquals(R.drawable.vpp_file, icons.getIconResource("vpp"));
    }

    @Test
    public void laterMatchWinsAndUnknownGetsDefault() {
        // "ant" is in the application group and has its own icon later on.
        assertEquals(R.drawable.logo_file_type_ant, icons.getIconResource("ant"));
        // jar has no icon of its own, so it keeps its group's icon.
        assertEquals(R.drawable.logo_file_type_application, icons.getIconResource("jar"));
        // Matching is exact: case or a leading dot falls back to the generic icon.
        assertEquals(R.drawable.logo_file_type_file, icons.getIconResource("PDF"));
        assertEquals(R.drawable.logo_file_type_file, icons.getIconResource(".pdf"));
        // An empty extension gets the generic icon.
        assertEquals(R.drawable.logo_file_type_file, icons.getIconResource(""));
    }
}
