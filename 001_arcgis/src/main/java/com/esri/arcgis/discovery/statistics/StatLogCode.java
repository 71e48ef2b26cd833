package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Codes of the statistics events a logger records.
 */
public enum StatLogCode implements LogCode
{
	REQUEST_RECEIVED(10001, "Request received"),
	SUCCESS(10002, "Request succeeded"),
	FAILED(10003, "Request failed"),
	WAIT_TIMEDOUT(10004, "Request timed out waiting for an instance"),
	USAGE_TIMEDOUT(10005, "Request timed out while running"),
	USAGE_TIME(10006, "Usage time"),
	WAIT_TIME(10007, "Wait time"),
	RESPONSE_TIME(10008, "Response time"),
	INSTANCES_RUNNING(10009, "Instances running"),
	SERVICE_CREATED(10010, "Service created"),
	SERVICE_DELETED(10011, "Service deleted");

	private final int value;
	private final String message;

	private StatLogCode(int value, String message)
	{
		this.value = value;
		this.message = message;
	}

	@Override
	public int value()
	{
		return value;
	}

	@Override
	public String message()
	{
		return message;
	}

	/**
	 * @param code
	 *            a code value
	 * @return the statistics code with that value
	 * @throws IllegalArgumentException
	 *             if no statistics code has that value
	 */
	public static StatLogCode fromCode(int code)
	{
		for (StatLogCode statCode : values())
		{
			if (statCode.value == code)
				return statCode;
		}
		throw new IllegalArgumentException("Unknown statistics code: " + code);
	}
}
