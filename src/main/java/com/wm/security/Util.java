package com.wm.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.io.FileNotFoundException;

/**
 * Security helpers.
 */
public class Util
{
    /**
     * The cipher suite names of a ciphers setting: either the names themselves, separated by
     * commas, or the name of a file that lists them (a value with '/', '\' or '.', which no
     * suite name has), separated by commas or white space.
     */
    public static ArrayList<String> parseCiphersProperty(String value) throws IOException
    {
        String list = value;
        if (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('.') >= 0) {
            try {
                list = new String(Files.readAllBytes(Paths.get(value)), "UTF-8");
            } catch (NoSuchFileException e) {
                throw new FileNotFoundException(value);
            }
        }
        ArrayList<String> ciphers = new ArrayList<String>();
        for (String name : list.split("[,\\s]+"))
            if (name.length() > 0)
                ciphers.add(name);
        return ciphers;
    }
}
