/*
 * Base for repositories that build their Retrofit service stub once, in the constructor, from the
 * shared client.
 */
package com.rallevel.talk.repository;

import retrofit2.Retrofit;

public abstract class DuduTalkBaseRepository<T> {

    protected T stub;

    protected DuduTalkBaseRepository() {
        // Runs during superclass construction, so getClassType() must not rely on subclass fields;
        // it also triggers lazy creation of the shared client.
        stub = getRetrofit().create(getClassType());
    }

    protected Retrofit getRetrofit() {
        return DuduTalkNetworkRepository.instance.getRetrofit();
    }

    public abstract Class<T> getClassType();
}
