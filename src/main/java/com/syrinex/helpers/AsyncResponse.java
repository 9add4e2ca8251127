package com.syrinex.helpers;

/**
 *Wspólny interfejs odpowiedzi AsyncTasków.
 		Jeżeli jest tylko jeden argument to taki AsyncTask obsługuje AsyncSimpleResponse
 		Jeżeli dwa to AsyncMultipleResponse
 */
public interface AsyncResponse {
}
