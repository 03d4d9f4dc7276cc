package com.welrotec.common.securekeypad.listener;

/**
 * What the keypad reports to its host: each key press, as the index of the character pressed
 * (-10 for OK, -20 for clear) and the number of the text field it goes to, and errors.
 */
public interface ICommunicationProtocol {

    void keyPressWithIndexForTextField(int keyIndex, int fieldNum);

    void onError(String errorCodeAndMessage);
}
