package com.alvolor.helpchatter;

/** Where an outgoing attachment is: chunks going up, the server working on it, or done. */
public enum MessageStatus { UPLOADING, SERVER_PROCESSING, COMPLETED }
