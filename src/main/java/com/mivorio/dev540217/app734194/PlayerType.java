package com.mivorio.dev540217.app734194;

/**
 * How podcast episodes are played.
 */
public enum PlayerType {
	STREAM
}
