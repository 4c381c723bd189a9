/*
 * Carries a single status string, which Gson fills from the "status" key.
 */
package com.qualator.api.models;

import com.google.gson.annotations.SerializedName;

public class KiraError {
    public KiraError(){

    }

    @SerializedName("status")
    public String status;
}
