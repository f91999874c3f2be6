package com.dalrerio.mail.core.organise
