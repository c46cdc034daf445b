/*
 * Four log levels, with Default alongside Debug, Error and Info.
 */
package com.torlelin.utils;

public enum LogLevel{
	Debug,
	Error,
	Info,
	Default
}
