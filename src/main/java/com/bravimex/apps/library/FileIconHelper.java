/*
 * Maps a file extension to the drawable resource id of a file-type icon. getIconResource starts
 * from a generic file icon and runs through a chain of independent if checks, each overwriting the
 * result when the extension matches. Nothing returns early, so every check runs and the last
 * matching one decides the icon.
 */
package com.bravimex.apps.library;

public class FileIconHelper {
    /**
     * Holds no state, so one instance can serve any number of lookups.
     */
    public FileIconHelper() {}
    /**
     * Matching is exact and case-sensitive: "pdf" gets the PDF icon, but "PDF" or ".pdf" falls
     * back to the generic file icon. An empty string matches nothing and also gets the generic
     * icon. The extension must not be null, because contentEquals is called on it.
     */
    public int getIconResource(String extension) {
        int resource = R.drawable.logo_file_type_file;
        if(extension.contentEquals("vpp"))resource = R.drawable.vpp_file;
        if(extension.contentEquals("ezo"))resource = R.drawable.logo_file_type_ezo;
        if(extension.contentEquals("scl"))resource = R.drawable.logo_file_type_scl;
        // Several extensions share one icon through these || groups; for example "docx", "odt" and
        // "uot" all give the document icon.
        if(extension.contentEquals("doc")||extension.contentEquals("docx")||extension.contentEquals("odt")||extension.contentEquals("uot"))resource = R.drawable.logo_file_type_document;
        if(extension.contentEquals("aacfi"))resource = R.drawable.logo_file_type_aacfi;
        if(extension.contentEquals("amk"))resource = R.drawable.logo_file_type_amk;
        if(extension.contentEquals("mlx"))resource = R.drawable.logo_file_type_mlx;
        if(extension.contentEquals("mbe"))resource = R.drawable.logo_file_type_mbe;
        if(extension.contentEquals("txt"))resource = R.drawable.logo_file_type_text;
        if(extension.contentEquals("pdf"))resource = R.drawable.logo_file_type_pdf;
        if(extension.contentEquals("gif")||extension.contentEquals("jpg")||extension.contentEquals("png")||extension.contentEquals("bmp")||extension.contentEquals("webp"))resource = R.drawable.logo_file_type_image;
        if(extension.contentEquals("3gp")||extension.contentEquals("mp4")||extension.contentEquals("webm")||extension.contentEquals("mkv")||extension.contentEquals("m4v")||extension.contentEquals("flv")||extension.contentEquals("mov")||extension.contentEquals("avi"))resource = R.drawable.logo_file_type_video;
        // "ts" is grouped with the audio formats here, so it gets the audio icon, not the video
        // one.
        if(extension.contentEquals("m4a")||extension.contentEquals("aac")||extension.contentEquals("ts")||extension.contentEquals("flac")||extension.contentEquals("mp3")||extension.contentEquals("ogg")||extension.contentEquals("mid")||extension.contentEquals("rtttl")||extension.contentEquals("xmf")||extension.contentEquals("rtx")||extension.contentEquals("ota")||extension.contentEquals("imy")||extension.contentEquals("wav"))resource = R.drawable.logo_file_type_audio;
        // "ant" matches here and again further down. Because every check runs, the later
        // ant-specific icon replaces the application icon set here.
        if(extension.contentEquals("ant")||extension.contentEquals("jar")||extension.contentEquals("aidl"))resource = R.drawable.logo_file_type_application;
        if(extension.contentEquals("apk"))resource = R.drawable.logo_file_type_application_android;
        if(extension.contentEquals("exe")||extension.contentEquals("msi"))resource = R.drawable.logo_file_type_application_windows;
        if(extension.contentEquals("dmg"))resource = R.drawable.logo_file_type_application_apple;
        if(extension.contentEquals("htm")||extension.contentEquals("html")||extension.contentEquals("js")||extension.contentEquals("css"))resource = R.drawable.logo_file_type_application_web;
        if(extension.contentEquals("crx"))resource = R.drawable.logo_file_type_application_chrome;
        if(extension.contentEquals("ttf")||extension.contentEquals("otf"))resource = R.drawable.logo_file_type_font;
        if(extension.contentEquals("zip"))resource = R.drawable.logo_file_type_zip;
        if(extension.contentEquals("tgz"))resource = R.drawable.logo_file_type_tgz;
        if(extension.contentEquals("rar"))resource = R.drawable.logo_file_type_rar;
        if(extension.contentEquals("nnp"))resource = R.drawable.logo_file_type_nnp;
        if(extension.contentEquals("lus"))resource = R.drawable.logo_file_type_lus;
        if(extension.contentEquals("wvp"))resource = R.drawable.logo_file_type_wvp;
        if(extension.contentEquals("act"))resource = R.drawable.logo_file_type_act;
        if(extension.contentEquals("anz"))resource = R.drawable.logo_file_type_anz;
        if(extension.contentEquals("anb"))resource = R.drawable.logo_file_type_anb;
        // This replaces the application icon given to "ant" above, so "ant" ends with this icon.
        if(extension.contentEquals("ant"))resource = R.drawable.logo_file_type_ant;
        if(extension.contentEquals("mcs"))resource = R.drawable.logo_file_type_mcs;
        if(extension.contentEquals("mcz"))resource = R.drawable.logo_file_type_mcz;
        if(extension.contentEquals("mcb"))resource = R.drawable.logo_file_type_mcb;
        if(extension.contentEquals("mct"))resource = R.drawable.logo_file_type_mct;
        if(extension.contentEquals("mks"))resource = R.drawable.logo_file_type_mks;
        if(extension.contentEquals("mps"))resource = R.drawable.logo_file_type_mps;
        if(extension.contentEquals("pds")||extension.contentEquals("pdb"))resource = R.drawable.logo_file_type_pds;
        if(extension.contentEquals("rcg"))resource = R.drawable.logo_file_type_rcg;
        if(extension.contentEquals("ezl"))resource = R.drawable.logo_file_type_ezl;
        if(extension.contentEquals("ezd"))resource = R.drawable.logo_file_type_ezd;
        if(extension.contentEquals("vcf"))resource = R.drawable.logo_file_type_vcf;
        if(extension.contentEquals("avk"))resource = R.drawable.logo_file_type_avk;
        // Last check in the chain. A check added below it for an extension already listed would
        // override the earlier match.
        if(extension.contentEquals("nes"))resource = R.drawable.logo_file_type_nes;

        return resource;
    }
}
