package service;

public final class Protocol {
    public static final int flags = 0;
}
