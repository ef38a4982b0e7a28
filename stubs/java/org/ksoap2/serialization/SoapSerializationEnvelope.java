// Stands in for ksoap2-android's SoapSerializationEnvelope: sets the request object and whether
// properties carry xsi:type adornments.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}
}
