/*
 * Reasons carried by the update-failure events posted by the update manager.
 */
package com.cylelix.quiz.core.data.dataUpdate;

public enum UpdateManagerFailureReason
{
	Unknown,
	NotEnoughSpace,
	WrongPlatformVersion,
	FileDownload,
	NetworkError,
	UpdateManagerDisabled,
    ProcessingError
}
