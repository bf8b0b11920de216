/*
 * Defines JobType, which names thirteen kinds of network job, such as registering, checking data,
 * and adding, editing or deleting accounts, reports and WPM entries.
 */
package com.ralriza.PrimeLab.cloudservice;

public class NetJob {

	public NetJob(JobType type, Object param)
	{
		
	}

	public enum JobType
	{
		JOB_REGISTER,
		JOB_CHECKDATA,
		JOB_GETACCOUNTS,
		JOB_GETREPORTS,
		JOB_ADDACCOUNTS,
		JOB_EDITACCOUNTS,
		JOB_DELETEACCOUNTS,
		JOB_ADDREPORTS,
		JOB_EDITREPORTS,
		JOB_DELETEREPORTS,
		JOB_ADDWPM,
		JOB_EDITWPM,
		JOB_DELETEWPM
	}
}
