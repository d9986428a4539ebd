// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry).
package de.greenrobot.dao.identityscope;

public enum IdentityScopeType {
    Session, None
}
