package com.solrodor.percentlayout;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
