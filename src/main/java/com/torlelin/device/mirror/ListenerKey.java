/*
 * Key under which a ScreenMirror registers its listener on the event bus; two keys are equal when
 * their owners are equal and their device text matches.
 */
package com.torlelin.device.mirror;

final class ListenerKey {

    String id;
    final ScreenMirror owner;

    ListenerKey(final ScreenMirror owner) {
        this.owner = owner;
        // The device text is taken once, at construction, so a later change in what toString
        // returns does not change the key.
        id = this.owner.getDevice().toString();
    }

    /**
     * Hash and equality use the same two parts, owner and id, so keys that are equal share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.getOwner().hashCode();
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ListenerKey other = (ListenerKey) obj;

        if (!this.getOwner().equals(other.getOwner())) {
            return false;
        }

        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }

        return true;
    }

    private ScreenMirror getOwner() {
        return this.owner;
    }
}
