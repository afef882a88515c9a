/*
 * Empty subclass; startup behaviour comes wholly from droidparts' AbstractApplication.
 */
package com.ralvotia.parkbot.lite;

import org.droidparts.AbstractApplication;

public class Application extends AbstractApplication {

}
