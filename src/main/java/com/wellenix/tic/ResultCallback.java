/*
 * Receives a result bundle together with the token supplied when the request was made.
 */
package com.wellenix.tic;

import android.os.Bundle;

interface ResultCallback {

    void onResult(Bundle result, Object token);

}
