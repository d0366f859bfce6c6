package de.seltatec.android.core.search.books;

import t9.b_2;

import x9.f_2;
import x9.s_2;
import x9.t_2;

public interface BookSearchOnlineService {
    /**
     * BookSearchOnline passes the package name as appId and counts pages from 0.
     */
    @f_2("backend/app/{appId}/search/editions")
    b_2<BookSearchOnlineResult> search(
        @s_2("appId") String appId,
        @t_2("searchterm") String searchTerm,
        @t_2("page") int page,
        @t_2("pageSize") int pageSize
    );
}
