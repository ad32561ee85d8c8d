/*
 * Finds resource servers on the local subnet and talks to them over HTTP for raw printing and
 * document scanning. The constructor starts one probe thread per address of the local /24 network.
 * Each host that answers becomes a LauncherSharedResource in the shared foundShares list, and an
 * async "capabilities" request then fills in its printer and scanner details from a JSON reply.
 * printRaw and scanDocument later pick entries from that list and post to "printraw" or
 * "scanimage" through ResourceInterfacerCaller. Scan results come back through one stored
 * listener, so only one pending scan callback is held at a time.
 */
package com.bravimex.apps.library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AALSharedResHelper {

    /**
     * Written by many probe threads under a lock on the list itself; entries appear in the order
     * hosts answer, not in address order.
     */
    private ArrayList<LauncherSharedResource> foundShares;
    /**
     * Set by scanDocument and cleared right after it is called, so each listener is called at most
     * once.
     */
    private onScanDoneListener tmpScanCallbackHolder;

    public AALSharedResHelper() {
        foundShares = new ArrayList<LauncherSharedResource>();
        // Probing starts here and runs on its own threads, so the constructor returns while the
        // list is still empty and it fills in afterwards.
        findApeAppsLauncherResources();
    }

    private void findApeAppsLauncherResources() {
        String hostAddressString = LANPortScanner.getLocalIpAddress();
        if (hostAddressString == null) return;

        String[] dividedAddressString = hostAddressString.split("\\.");
        if (dividedAddressString.length < 3) return;
        String ipRootGuess = dividedAddressString[0] + "." + dividedAddressString[1] + "." + dividedAddressString[2] + ".";

        // Probe every host of the local /24 subnet for a resource server
        for (int i = 1; i < 256; i++) {
            // The URL has no path, so the probe hits the server root; later requests append "/"
            // and a method name to this same string.
            String resourceServerUrl = "http://" + ipRootGuess + Integer.toString(i) + ":2734";

            Log.d("RESOURCE SHARING", "CHECK: " + resourceServerUrl);

            // Threads are started without joining or limiting them, so up to 255 requests run at
            // once; hosts that refuse or time out end in the caught exception.
            ResourceCheckerThread resourceCheckerThread = new ResourceCheckerThread(resourceServerUrl);
            resourceCheckerThread.start();
        }
    }

    /**
     * A host counts as found only if its root URL answers. The first line of the body becomes a
     * provisional host name, which the "server" field of the capabilities reply later replaces.
     */
    public class ResourceCheckerThread extends Thread {
        String urlToCheck;

        public ResourceCheckerThread(String rscUrl) {
            urlToCheck = rscUrl;
        }

        @Override
        public void run() {
            try {

                URL url = new URL(urlToCheck);
                URLConnection connection = url.openConnection();
                // Any failure here jumps to the catch before the resource is added, so the host is
                // left out entirely.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                LauncherSharedResource newResource = new LauncherSharedResource();
                newResource.setHostName(reader.readLine());
                reader.close();
                newResource.setHostAddress(urlToCheck);

                Log.d("AALSRH", "FOUND: " + urlToCheck);

                // The capabilities request is queued before the resource is added and later
                // updates this same object, so an entry can sit in the list before its printer and
                // scanner fields are filled.
                new ResourceInterfacerCaller(newResource, "capabilities", null).execute();

                // Needed because many probe threads may finish and add at the same moment.
                synchronized (foundShares) {
                    foundShares.add(newResource);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * filePath is the server's one-line reply to "scanimage", or null when no scan was sent or the
     * request failed.
     */
    public interface onScanDoneListener {
        public void onScanDone(String filePath);
    }

    /**
     * Returns the live list, which keeps growing while probe threads finish.
     */
    public ArrayList<LauncherSharedResource> getFoundShares() {
        return foundShares;
    }

    public class LauncherSharedResource {
        private String hostName;
        private String hostAddress;
        private boolean hasRawPrinter;
        private String rawPrinterName;
        private String rawPrinterConfig;
        private ArrayList<LauncherSharedResourceScanner> availableScanners;

        public LauncherSharedResource(){
            availableScanners = new ArrayList<LauncherSharedResourceScanner>();
        }

        public void setHasRawPrinter(boolean hasRawPrinter){
            this.hasRawPrinter = hasRawPrinter;
        }
        public void setRawPrinterName(String printerName){
            rawPrinterName = printerName;
        }
        public void setRawPrinterConfig(String config){
            rawPrinterConfig = config;
        }

        public boolean getHasRawPrinter(){
            return hasRawPrinter;
        }
        public String getRawPrinterName(){
            return rawPrinterName;
        }
        /**
         * Returns the "rawPrintConfig" string exactly as the server sent it; no encoding or
         * decoding happens in this class.
         */
        public String getRawPrinterConfigBase64(){
            return rawPrinterConfig;
        }

        public void setHostName(String name){
            hostName = name;
        }
        public void setHostAddress(String address){
            hostAddress = address;
        }

        public String getHostName(){
            return hostName;
        }
        public String getHostAddress(){
            return hostAddress;
        }

        /**
         * Swaps in a new list instead of emptying the old one, so a list already returned by
         * getScanners keeps its old entries.
         */
        public void clearScanners(){
            availableScanners = new ArrayList<LauncherSharedResourceScanner>();
        }

        public void addScanner(LauncherSharedResourceScanner scanner){
            availableScanners.add(scanner);
        }
        public ArrayList<LauncherSharedResourceScanner> getScanners(){
            return availableScanners;
        }
    }

    /**
     * No equals is defined, so scanDocument finds a scanner by object identity; callers must pass
     * an instance taken from getScanners.
     */
    public class LauncherSharedResourceScanner {
        private String scannerId;
        private String scannerName;
        private boolean hasFlatbed = false;
        private boolean hasFeeder = false;

        public void setScannerId(String id){
            scannerId = id;
        }
        public void setScannerName(String name){
            scannerName = name;
        }
        public void setHasFlatbed(boolean hasFlatbed){
            this.hasFlatbed = hasFlatbed;
        }
        public void setHasFeeder(boolean hasFeeder){
            this.hasFeeder = hasFeeder;
        }

        public String getScannerId(){
            return scannerId;
        }
        public String getScannerName(){
            return scannerName;
        }
        public boolean getHasFlatbed(){
            return hasFlatbed;
        }
        public boolean getHasFeeder(){
            return hasFeeder;
        }
    }

    /**
     * Sends one request to hostAddress plus "/" plus the method name in the background, then
     * handles the first line of the reply on the main thread. When post text is given it is
     * written as a UTF-8 request body.
     */
    private class ResourceInterfacerCaller extends AsyncTask<List<Pair>, Void, String> {

        private String methodCall;
        private LauncherSharedResource sharedResource;
        private String sendPost;

        public ResourceInterfacerCaller(LauncherSharedResource sharedResource, String method, String post) {
            methodCall = method;
            this.sharedResource = sharedResource;
            sendPost = post;
            Log.d("AALSRH", "INTERFACE METHOD: " + methodCall);
        }

        @Override
        protected String doInBackground(List<Pair>... params) {
            // Stays "fail" if any step throws, so network errors reach onPostExecute as "fail"; an
            // empty reply body gives null instead.
            String postRtnData = "fail";

            try {
                String trying = sharedResource.getHostAddress() + "/" + methodCall;
                Log.d("AALSRH", "TRYING: " + trying);
                URL url = new URL(trying);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                // Only the connect wait is bounded here, at 120000 ms (two minutes).
                urlConnection.setConnectTimeout(120000);

                if(sendPost != null) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);

                    //Send POST data
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(sendPost);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                urlConnection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line of the reply is used; readLine returns null when the body is
                // empty.
                String returned = reader.readLine();
                reader.close();

                Log.d("AALSRH", "GOT BACK: " + returned);

                postRtnData = returned;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return postRtnData;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply skips both branches below, so a pending scan listener is neither called
            // nor cleared in that case.
            if (result == null) return;

            if(methodCall.contentEquals("scanimage")){
                if(tmpScanCallbackHolder != null){
                    // A failed request reports no file, as when there is no scanner.
                    tmpScanCallbackHolder.onScanDone(result.contentEquals("fail") ? null : result);
                    tmpScanCallbackHolder = null;
                }
            }

            // Expects an object with "server", "rawPrint", "rawPrintName" and "rawPrintConfig"
            // (read only when rawPrint is true) and a "scanners" array of objects with "name",
            // "id", "hasFeeder" and "hasFlatbed". A missing key, or a "fail" reply, throws into
            // the catch, and fields set before the throw stay set.
            if(methodCall.contentEquals("capabilities")){
                try {
                    JSONObject obj = new JSONObject(result);

                    sharedResource.setHostName(obj.getString("server"));

                    sharedResource.setHasRawPrinter(obj.getBoolean("rawPrint"));
                    if(sharedResource.getHasRawPrinter()){
                        sharedResource.setRawPrinterName(obj.getString("rawPrintName"));
                        sharedResource.setRawPrinterConfig(obj.getString("rawPrintConfig"));
                    }

                    JSONArray scanners = obj.getJSONArray("scanners");
                    // An empty array keeps whatever scanners the resource already had instead of
                    // clearing them.
                    if(scanners.length() > 0){
                        sharedResource.clearScanners();

                        for(int i = 0; i < scanners.length(); i++){
                            JSONObject scanner = scanners.getJSONObject(i);

                            LauncherSharedResourceScanner newScanner = new LauncherSharedResourceScanner();

                            newScanner.setScannerName(scanner.getString("name"));
                            newScanner.setScannerId(scanner.getString("id"));
                            newScanner.setHasFeeder(scanner.getBoolean("hasFeeder"));
                            newScanner.setHasFlatbed(scanner.getBoolean("hasFlatbed"));

                            // A scanner with neither a feeder nor a flatbed is dropped, so every
                            // listed scanner has at least one source.
                            if(newScanner.getHasFeeder() || newScanner.getHasFlatbed())
                                sharedResource.addScanner(newScanner);
                        }
                    }

                    Log.d("AALSRH", "PARSE SUCCESS: " + sharedResource.getHostName());
                } catch (Exception err){
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches on exact string equality with getHostAddress, and every matching entry gets its own
     * request; with no match nothing is sent. The reply is ignored, since onPostExecute acts only
     * on "scanimage" and "capabilities".
     */
    public void printRaw(String hostAddress, String jobData){
        Log.d("AALSRH", "PRINT RAW: " + hostAddress);
        Log.d("AALSRH", "PRINT RAW: " + jobData);
        for(int i = 0; i < foundShares.size(); i++){
            LauncherSharedResource sharedResource = foundShares.get(i);
            if(sharedResource.getHostAddress().contentEquals(hostAddress)){
                new ResourceInterfacerCaller(sharedResource, "printraw", jobData).execute();
            }
        }
    }

    /**
     * A null mode becomes "default". The request body is JSON such as
     * {"scanner":"<id>","source":"default"}, and the listener gets null at once when the scanner
     * is null or belongs to no found resource.
     */
    public void scanDocument(LauncherSharedResourceScanner useScanner, String mode, onScanDoneListener callback){
        tmpScanCallbackHolder = callback;

        if(mode == null) mode = "default";

        if(useScanner == null){
            if(tmpScanCallbackHolder != null){
                tmpScanCallbackHolder.onScanDone(null);
                tmpScanCallbackHolder = null;
            }
            return;
        }

        boolean matched = false;

        for(int a = 0; a < foundShares.size(); a++){
            LauncherSharedResource resource = foundShares.get(a);
            // contains relies on equals, which here is identity, so a copy of a scanner never
            // matches.
            if(resource.getScanners().contains(useScanner)){
                matched = true;
                // send scan command
                try {
                    JSONObject sendObj = new JSONObject();
                    sendObj.put("scanner", useScanner.getScannerId());
                    sendObj.put("source", mode);
                    String sendData = sendObj.toString();
                    new ResourceInterfacerCaller(resource, "scanimage", sendData).execute();
                } catch (Exception err){
                    err.printStackTrace();
                }

                // Stops at the first resource holding the scanner, so at most one scan request is
                // sent.
                break;
            }
        }


        if(!matched){
            if(tmpScanCallbackHolder != null){
                tmpScanCallbackHolder.onScanDone(null);
                tmpScanCallbackHolder = null;
            }
        }
    }

}
