/*
 * Receives a finished request's response text; DownloadJSONData passes an empty string when the
 * request failed or did not return 200.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

public interface Callback {
   void getJSONData(String json) ;
}
