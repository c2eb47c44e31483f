// Stand-in for the Estimote SDK's cloud callback.
package com.estimote.sdk.cloud;

import com.estimote.sdk.exception.EstimoteServerException;

public interface CloudCallback<T> {
    void success(T result);

    void failure(EstimoteServerException e);
}
