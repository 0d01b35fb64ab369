/*
 * Hands Feign a standard retryer through clone(), while this instance itself rethrows at once.
 */
package br.com.lanbemex.feign;

import feign.RetryableException;
import feign.Retryer;

import java.util.concurrent.TimeUnit;

public class FeignRetryer implements Retryer {

    @Override
	public void continueOrPropagate(RetryableException e) {
        //Caso queira customizar esse Retryer
        throw e;
    }

    @Override
    public Retryer clone() {
		// Feign clones the retryer per call, so calls use a 5000 ms period, 1000 ms maximum period
		// and at most 3 attempts.
		return new Retryer.Default(5000, TimeUnit.SECONDS.toMillis(1), 3);
    }

}
