/*
 * Iterates a profile's certificate entries and yields each one's text, wrapping every entry with
 * ConcurrencyUtils.plain, mapping it to toString and unwrapping with get, so spilled entries are
 * read back from disk.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.utils.ConcurrencyUtils;

import java.util.Iterator;

class ProfileCertificateIterator implements Iterator {
    private final Iterator certificateIterator;
    final           ProvisionProfileInfo profile;

    ProfileCertificateIterator(ProvisionProfileInfo prof){
        this.profile =  prof;
        // The list iterator is taken once, when this iterator is built; getCertificates builds a
        // fresh one for each iteration.
        this.certificateIterator = profile.certificates.iterator();
    }
    
    @Override
    public boolean hasNext(){
        return certificateIterator.hasNext();
    }

    @Override
    public Object next(){
        return ConcurrencyUtils.plain(certificateIterator.next()).map(Object::toString).get();
    }
}
