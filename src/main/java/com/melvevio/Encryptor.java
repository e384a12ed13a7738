package com.melvevio;

/** Makes the signature that DataManager stores beside each int and checks when it reads it. */
public interface Encryptor {
    String encrypt(int value, long time);
}
