/*
 * Reads payment gateway settings from one properties file on disk. The file is loaded once into a
 * static Properties that every instance shares, and each key is served through its own getter.
 * Each string getter fetches its key, stores it in its matching field, and throws a plain
 * Exception when the key is absent or empty, so a missing setting fails at the first call that
 * needs it. The two timeout getters return integers taken from the digits of their values.
 */
package com.cynonor.wire.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class CommonProperties {

    private static final String PROPERTIES_PATH = "/data/wirecard/";
    private static final String  PROPERTIES_NAME = "wire.properties";
    /**
     * This object is filled by the first getProp call and is never cleared, so changes to the file
     * are not seen while the JVM keeps running.
     */
    private static Properties prop   = new Properties();

    private String merchantId;
    private String paymentMethod;
    private String paymentURL;
    private String paymentUsername;
    private String paymentPassword;
    private String paymentSecret;
    private String trxType;
    private String cardHolder;
    private int connectionTimeout;
    private int readTimeout;

    /**
     * Loads the file only while prop is empty. Synchronized so that concurrent first calls do not
     * load into the same object at once. A file with no entries leaves prop empty, so every later
     * call opens the file again.
     */
    private static synchronized Properties getProp() throws Exception{
        if (prop.isEmpty()) {
            try (FileInputStream fis = new FileInputStream(PROPERTIES_PATH + PROPERTIES_NAME)) {
                prop.load(fis);
            } catch(FileNotFoundException e){
                throw e;
            } catch(IOException e){
                throw e;
            }
        }
        return prop;
    }

    public String getMerchantId() throws Exception{
    	// Fields like this one are overwritten on each call and only mirror the last value
    	// returned.
    	merchantId = getProp().getProperty("merchant.id");

    	if(merchantId == null || merchantId.equalsIgnoreCase("")){
    		throw new Exception("Merchant ID cannot be empty!");
    	}
        return merchantId;
    }

    public String getPaymentMethod() throws Exception{
    	paymentMethod = getProp().getProperty("payment.method");

    	if(paymentMethod == null || paymentMethod.equalsIgnoreCase("")){
    		throw new Exception("Payment Method is empty!");
    	}
        return paymentMethod;
    }

    public String getPaymentUsername() throws Exception{
    	paymentUsername = getProp().getProperty("payment.username");

    	if(paymentUsername == null || paymentUsername.equalsIgnoreCase("")){
    		throw new Exception("Payment Username cannot be empty!");
    	}
        return paymentUsername;
    }

    public String getPaymentPassword() throws Exception{
    	paymentPassword = getProp().getProperty("payment.password");

    	if(paymentPassword == null || paymentPassword.equalsIgnoreCase("")){
    		throw new Exception("Payment Password cannot be empty!");
    	}
        return paymentPassword;
    }

    public String getPaymentURL() throws Exception{
    	paymentURL = getProp().getProperty("payment.url");

    	if(paymentURL == null || paymentURL.equalsIgnoreCase("")){
    		throw new Exception("Payment URL cannot be empty!");
    	}
        return paymentURL;
    }

    public String getPaymentSecret() throws Exception{
    	paymentSecret = getProp().getProperty("payment.secret");

    	if(paymentSecret == null || paymentSecret.equalsIgnoreCase("")){
    		throw new Exception("Payment Secret cannot be empty!");
    	}
        return paymentSecret;
    }

    public String getTransactionType() throws Exception{
    	trxType = getProp().getProperty("transaction.type");

    	if(trxType == null || trxType.equalsIgnoreCase("")){
    		throw new Exception("Transaction Type cannot be empty!");
    	}
        return trxType;
    }

    public String getCardholder() throws Exception{
    	cardHolder = getProp().getProperty("cardholder");

    	if(cardHolder == null || cardHolder.equalsIgnoreCase("")){
    		throw new Exception("Cardholder cannot be empty!");
    	}
        return cardHolder;
    }

    public int getConnectionTimeout() throws Exception{
    	// Every run of non-digits is stripped before parsing, so "30 s" gives 30 and "30,000"
    	// gives 30000. A value with no digits leaves an empty string, and parseInt throws
    	// NumberFormatException.
    	connectionTimeout = Integer.parseInt(prop.getProperty("CONNECTION_TIMEOUT").replaceAll("\\D+", ""));

    	// Any minus sign was stripped above, so zero is the only value this check can reject.
    	if(connectionTimeout < 1){
    		throw new Exception("Connection Timeout cannot be empty!");
    	}
        return connectionTimeout;
    }

    public int getReadTimeout() throws Exception{
    	readTimeout = Integer.parseInt(prop.getProperty("READ_TIMEOUT").replaceAll("\\D+", ""));

    	if(readTimeout < 1){
    		throw new Exception("Read Timeout cannot be empty!");
    	}
        return readTimeout;
    }

}
