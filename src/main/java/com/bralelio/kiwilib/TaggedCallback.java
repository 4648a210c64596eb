/*
 * Base for Retrofit callbacks that carry a fixed tag string set at construction.
 */
package com.bralelio.kiwilib;

import retrofit.Callback;

/**
 * Callback containing tag "debugging" information
 *
 */
abstract class TaggedCallback<T> implements Callback<T> {

    private final String tag;

    public TaggedCallback(String tag) {
        this.tag = tag;
    }


}
