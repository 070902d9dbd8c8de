/*
 * Pairs a license asset and an ID asset in one prepaid application.
 */
package io.almezo.models;

public class ApplyPrepaid {
    public Asset licenseAsset;
    public Asset idAsset;
}
