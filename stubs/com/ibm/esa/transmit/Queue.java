// Stand-in for the ESA platform's transmit queue type.
package com.ibm.esa.transmit;

public interface Queue {
    void enqueue(Object object);

    Object dequeue();

    void close();
}
